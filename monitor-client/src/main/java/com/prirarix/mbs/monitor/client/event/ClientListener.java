/*
 * Listener interface with a single callback for a connection-disconnected event.
 */
package com.prirarix.mbs.monitor.client.event;

import java.util.EventListener;

public interface ClientListener extends EventListener {

  /**
   * <p>
   * 连接断开事件
   * </p>
   */
  void disconnected();

}
