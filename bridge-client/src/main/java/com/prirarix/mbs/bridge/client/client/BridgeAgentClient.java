/*
 * Agent-side bridge client: connect opens the connection through the base class, then logs in with
 * the inherited username and password plus the validate code held here. The validate code must be
 * set before connect, because the login body is built from that field and protobuf builders throw
 * NullPointerException on null strings. Each request wraps one body in a BridgeFrame with
 * FRAME_VERSION, a command and an id from the inherited ID counter. It then waits on clientHandler
 * for up to REQUEST_TIMEOUT and hands the reply to checkRpcException.
 */
package com.prirarix.mbs.bridge.client.client;

import com.prirarix.mbs.bridge.client.BaseBridgeClient;
import com.prirarix.mbs.bridge.client.event.AgentListener;
import com.prirarix.mbs.bridge.client.service.TunnelClientService;
import com.prirarix.mbs.bridge.client.util.ClientConstants;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.util.ExceptionUtils;

import java.io.IOException;

public class BridgeAgentClient extends BaseBridgeClient {

  /**
   * Read by connect on every call, so a code stored by refreshValidateCode is the one sent at the
   * next login.
   */
  private String validateCode;

  public BridgeAgentClient(String host, int port, String username, String password) {
    super(host, port, username, password);
  }

  public void setValidateCode(String validateCode) {
    this.validateCode = validateCode;
  }

  public void setTunnelClientService(TunnelClientService tunnelClientService) {
    this.tunnelClientService = tunnelClientService;
  }

  public void setAgentListener(AgentListener agentListener) {
    this.agentListener = agentListener;
  }

  /**
   * doConnect must return first so the login frame has a connection to go out on; if doConnect
   * throws, no login frame is sent.
   */
  @Override
  public void connect() throws IOException {
    doConnect();
    loginAgent(username, password, validateCode);
  }

  /**
   * 刷新agent的验证码
   */
  public void refreshValidateCode(String validateCode) throws IOException {
    // The field is updated before the request goes out, so it keeps the new code even when the
    // update request fails.
    this.validateCode = validateCode;
    BridgeFrameWrapper.UpdateAgentRequestBody body = BridgeFrameWrapper.UpdateAgentRequestBody.newBuilder()
        .setValidateCode(validateCode).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.UPDATE_AGENT_REQUEST)
        .setId(ID.getAndIncrement())
        .setUpdateAgentRequestBody(body).build();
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
    return super.doApplyTunnel(protocol);
  }

  private void loginAgent(String username, String password, String validateCode)
      throws IOException {
    BridgeFrameWrapper.AgentLoginRequestBody body = BridgeFrameWrapper.AgentLoginRequestBody.newBuilder()
        .setUsername(username)
        .setPassword(password)
        .setValidateCode(validateCode).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.AGENT_LOGIN_REQUEST)
        .setId(ID.getAndIncrement())
        .setAgentLoginRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);
    ExceptionUtils.checkRpcException(res);
  }

}
