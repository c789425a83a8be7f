/*
 * Holds the frame version the server stamps on its frames; MonitorServerTest expects logins
 * stamped 1.1 or 1.3 to be refused.
 */
package com.prirarix.mbs.monitor.server.util;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Version;

public class ServerConstants {

    /**
     * 与 MonitorClient 一致：magic "MB", 1.2
     */
    public static final Version FRAME_VERSION = Version.newBuilder().setMagicNumber("MB")
            .setMajor(1).setMinor(2).build();

}
