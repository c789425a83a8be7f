package com.prirarix.mbs.bridge.client.event;

import java.util.EventListener;

/**
 * Receives events for BridgeAgentClient and is set through setAgentListener.
 */
public interface AgentListener extends EventListener {

  void disconnected();

  /**
   * 当前连接的桥控网关对应的控制端已下线
   *
   * @param controllerId controller设备id
   * @param controllerName controller设备名称
   */
  void controllerOffline(String controllerId, String controllerName);

}
