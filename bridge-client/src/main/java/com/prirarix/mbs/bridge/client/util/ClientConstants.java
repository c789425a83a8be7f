/*
 * Holds the bridge frame version, magic number "MB" at 1.1, that client-built frames carry.
 */
package com.prirarix.mbs.bridge.client.util;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;

public class ClientConstants {
    public static final BridgeFrameWrapper.Version FRAME_VERSION = BridgeFrameWrapper.Version
            .newBuilder().setMagicNumber("MB").setMajor(1).setMinor(1).build();
}
