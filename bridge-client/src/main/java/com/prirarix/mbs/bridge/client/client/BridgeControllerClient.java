/*
 * Controller-side bridge client: connect opens the connection through the base class and logs in
 * with the inherited username and password plus the controller id and name set beforehand. Each
 * later operation wraps one protobuf body in a BridgeFrame with FRAME_VERSION, a command and an id
 * from the inherited ID counter. It sends the frame through clientHandler, waits up to
 * REQUEST_TIMEOUT and passes the reply to checkRpcException. applyAndOpenTunnel chains two of
 * these requests, feeding the tunnel details from the apply reply into the open request and
 * closing the tunnel again if the open fails.
 */
package com.prirarix.mbs.bridge.client.client;

import com.prirarix.mbs.bridge.client.BaseBridgeClient;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.client.util.ClientConstants;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.bridge.core.util.ExceptionUtils;

import java.io.IOException;

public class BridgeControllerClient extends BaseBridgeClient {

  /**
   * Both go only into the login frame; set them before connect, since protobuf builders throw
   * NullPointerException on null strings.
   */
  private String controllerId;
  private String controllerName;

  public BridgeControllerClient(String host, int port, String username, String password) {
    super(host, port, username, password);
  }

  public void setControllerId(String controllerId) {
    this.controllerId = controllerId;
  }

  public void setControllerName(String controllerName) {
    this.controllerName = controllerName;
  }

  public void setControllerListener(ControllerListener controllerListener) {
    this.controllerListener = controllerListener;
  }

  /**
   * The login is sent only after doConnect returns, and the controller id and name are read at
   * this moment, so later setter calls affect only the next connect.
   */
  @Override
  public void connect() throws IOException {
    doConnect();
    loginController(username, password, controllerId, controllerName);
  }

  /**
   * controller发送ping测试请求
   *
   * @param host 目的ip或域名
   */
  public void pingTest(String host) throws IOException {
    // Only checkRpcException is applied to the reply; none of its fields are read.
    BridgeFrameWrapper.PingTestRequestBody body = BridgeFrameWrapper.PingTestRequestBody.newBuilder()
        .setHost(host).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.PING_TEST)
        .setId(ID.getAndIncrement())
        .setPingTestRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);
    ExceptionUtils.checkRpcException(res);
  }

  /**
   * 申请建立隧道
   *
   * @param protocol 要建立隧道的协议类型，详见ProtocolEnum
   * @return 申请到的隧道信息，如隧道id，隧道服务器ip，隧道服务器tcp端口，隧道服务器连接令牌等
   */
  public ApplyTunnelOutput applyTunnel(ProtocolEnum protocol) throws IOException {
    // The returned tunnel id, server host, port and token are exactly the values openTunnel needs,
    // as applyAndOpenTunnel shows.
    return doApplyTunnel(protocol);
  }

  /**
   * 跟隧道服务器建立隧道
   *
   * @param input
   *   入参，其中tunnelId，tunnelServerHost，tunnelServerPort，tunnelServerToken等参数由申请隧道接口返回
   *   localServerHost，localServerPort设置为controller本地待代理的服务ip和端口
   */
  public void openTunnel(OpenTunnelInput input) throws IOException {
    // A null tunnel id, host or token in input makes the protobuf builder throw
    // NullPointerException before any frame is sent.
    BridgeFrameWrapper.OpenTunnelRequestBody body = BridgeFrameWrapper.OpenTunnelRequestBody.newBuilder()
        .setTunnelId(input.getTunnelId())
        .setTunnelServerHost(input.getTunnelServerHost())
        .setTunnelServerPort(input.getTunnelServerPort())
        .setTunnelServerToken(input.getTunnelServerToken())
        .setLocalServerHost(input.getLocalServerHost())
        .setLocalServerPort(input.getLocalServerPort()).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.OPEN_TUNNEL_REQUEST)
        .setId(ID.getAndIncrement())
        .setOpenTunnelRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);
    ExceptionUtils.checkRpcException(res);
  }

  /**
   * 申请隧道并跟隧道服务器建立隧道
   *
   * @param protocol 要建立隧道的协议类型，详见ProtocolEnum
   * @param localHost 本地待代理的服务的主机，例如：127.0.0.1
   * @param localPort 本地待代理的服务的端口，例如：23345
   * @return 申请到的隧道信息，如隧道id，隧道服务器ip，隧道服务器tcp端口，隧道服务器连接令牌等
   */
  public ApplyTunnelOutput applyAndOpenTunnel(ProtocolEnum protocol, String localHost,
                                              int localPort) throws IOException {
    // These are two separate requests. If openTunnel throws, the applied tunnel is closed before the
    // exception propagates.
    ApplyTunnelOutput output = applyTunnel(protocol);
    // If applyTunnel throws, no tunnel exists yet and the exception passes straight out. Example:
    // apply returns tunnel id T, host H, port P and token K; the input built below carries T, H, P
    // and K plus the caller's localHost and localPort.
    OpenTunnelInput input = new OpenTunnelInput();
    input.setTunnelId(output.getTunnelId());
    input.setTunnelServerHost(output.getTunnelServerHost());
    input.setTunnelServerPort(output.getTunnelServerPort());
    input.setTunnelServerToken(output.getTunnelServerToken());
    input.setLocalServerHost(localHost);
    input.setLocalServerPort(localPort);
    // Only an IOException from openTunnel leads to the closeTunnel call below; any other exception
    // propagates with the applied tunnel left in place.
    try {
      openTunnel(input);
    } catch (IOException e) {
      try {
        closeTunnel(output.getTunnelId());
      } catch (IOException ignored) {
        // 保留建立隧道的异常
      }
      throw e;
    }
    // The returned tunnelId is what closeTunnel takes to remove this tunnel later.
    return output;
  }

  /**
   * 将隧道服务器上的指定的隧道删除
   *
   * @param tunnelId 隧道id
   */
  public void closeTunnel(String tunnelId) throws IOException {
    // Also called by applyAndOpenTunnel to undo an apply whose open request failed.
    BridgeFrameWrapper.CloseTunnelRequestBody body = BridgeFrameWrapper.CloseTunnelRequestBody.newBuilder()
        .setTunnelId(tunnelId).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.CLOSE_TUNNEL_REQUEST)
        .setId(ID.getAndIncrement())
        .setCloseTunnelRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);
    ExceptionUtils.checkRpcException(res);
  }

  /**
   * 在指定的协议建立本地服务代理
   *
   * @param input
   *   入参，包含protocol（要建立代理的协议类型）、suggestedPort
   *   （建议的本地待代理的服务的端口，实际端口可能会跟建议的不同）以及串口参数serialPort、serialBaudRate
   * @return 本地待代理的服务的信息，包括服务端真正监听的主机和端口，以及用户名密码
   */
  public StartLocalServerOutput startLocalServer(StartLocalServerInput input)
      throws IOException {
    // The DTO protocol is mapped to the protobuf Protocol by constant name, so both enums must
    // share names; a name with no match makes valueOf throw IllegalArgumentException before any
    // frame is sent.
    BridgeFrameWrapper.StartLocalServerRequestBody body =
        BridgeFrameWrapper.StartLocalServerRequestBody.newBuilder()
            .setProtocol(BridgeFrameWrapper.Protocol.valueOf(input.getProtocol().name()))
            .setSuggestedPort(input.getSuggestedPort())
            .setSerialPort(input.getSerialPort())
            .setSerialBaudRate(input.getSerialBaudRate())
            .build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.START_LOCAL_SERVER_REQUEST)
        .setId(ID.getAndIncrement())
        .setStartLocalServerRequestBody(body).build();
    // This request alone waits twice REQUEST_TIMEOUT for its reply.
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT * 2);
    ExceptionUtils.checkRpcException(res);
    // The response body is read only after checkRpcException has run, and its four fields are
    // copied into a plain output object.
    BridgeFrameWrapper.StartLocalServerResponseBody serverRes = res.getStartLocalServerResponseBody();
    StartLocalServerOutput output = new StartLocalServerOutput();
    output.setHost(serverRes.getHost());
    output.setPort(serverRes.getPort());
    output.setUsername(serverRes.getUsername());
    output.setPassword(serverRes.getPassword());
    return output;
  }

  /**
   * 关闭本地服务代理
   *
   * @param protocolEnum 要关闭代理的协议
   */
  public void stopLocalServer(ProtocolEnum protocolEnum) throws IOException {
    // Uses the same name-based enum mapping as startLocalServer, with the same
    // IllegalArgumentException for a name that has no match.
    BridgeFrameWrapper.StopLocalServerRequestBody body = BridgeFrameWrapper.StopLocalServerRequestBody
        .newBuilder().setProtocol(BridgeFrameWrapper.Protocol.valueOf(protocolEnum.name())).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.STOP_LOCAL_SERVER_REQUEST)
        .setId(ID.getAndIncrement())
        .setStopLocalServerRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);
    ExceptionUtils.checkRpcException(res);
  }

  /**
   * Called only from connect, right after doConnect.
   */
  private void loginController(String username, String password, String controllerId,
                                String controllerName)
      throws IOException {
    BridgeFrameWrapper.ControllerLoginRequestBody body =
        BridgeFrameWrapper.ControllerLoginRequestBody.newBuilder()
            .setUsername(username)
            .setPassword(password)
            .setControllerId(controllerId)
            .setControllerName(controllerName)
            .build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.CONTROLLER_LOGIN_REQUEST)
        .setId(ID.getAndIncrement())
        .setControllerLoginRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);
    ExceptionUtils.checkRpcException(res);
  }

}
