package com.prirarix.mbs.tunnel.client.util;

import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Version;

public class ClientConstants {

    /**
     * Version stamped on every frame the tunnel client builds: magic "MB", 1.0.
     */
    public static final Version FRAME_VERSION = Version.newBuilder().setMagicNumber("MB")
            .setMajor(1).setMinor(0).build();

}
