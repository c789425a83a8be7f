/*
 * Holds the frame version constant that client-built frames carry, including the error responses
 * built by ClientFrameUtils.
 */
package com.prirarix.mbs.monitor.client.util;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Version;

public class ClientConstants {

  public static final Version FRAME_VERSION = Version.newBuilder().setMagicNumber("MB")
      .setMajor(1).setMinor(2).build();

}
