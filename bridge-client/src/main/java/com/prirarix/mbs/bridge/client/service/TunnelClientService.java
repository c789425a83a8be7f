/*
 * Mirrors the controller client's four local-server and tunnel requests as an interface that
 * BridgeAgentClient receives through setTunnelClientService. The signatures match
 * BridgeControllerClient's, except that every method here declares Exception, so an implementation
 * may throw any checked exception.
 */
package com.prirarix.mbs.bridge.client.service;

import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;

public interface TunnelClientService {

  /**
   * 在指定的协议建立本地服务代理
   *
   * @param input
   *   入参，包含protocol（要建立代理的协议类型）、suggestedPort
   *   （建议的本地待代理的服务的端口，实际端口可能会跟建议的不同）以及串口参数serialPort、serialBaudRate
   * @return 本地待代理的服务的信息，包括服务端真正监听的主机和端口，以及用户名密码
   */
  StartLocalServerOutput startLocalServer(StartLocalServerInput input) throws Exception;

  /**
   * 关闭本地服务代理
   *
   * @param protocol 要关闭代理的协议
   */
  void stopLocalServer(ProtocolEnum protocol) throws Exception;

  /**
   * 跟隧道服务器建立隧道
   *
   * @param input
   *   入参，其中tunnelId，tunnelServerHost，tunnelServerPort，tunnelServerToken等参数由申请隧道接口返回
   *   localServerHost，localServerPort为StartLocalServer返回的ip和端口
   */
  void openTunnel(OpenTunnelInput input) throws Exception;

  /**
   * 将隧道服务器上的指定的隧道删除
   *
   * @param tunnelId 隧道id
   */
  void closeTunnel(String tunnelId) throws Exception;

}
