/*
 * Callbacks set on BridgeControllerClient for losing the bridge connection and for the connected
 * gateway going offline.
 */
package com.prirarix.mbs.bridge.client.event;

import java.util.EventListener;

public interface ControllerListener extends EventListener {

  public void disconnected();

  /**
   * 当前连接的桥控网关已下线
   */
  public void agentOffline();

}
