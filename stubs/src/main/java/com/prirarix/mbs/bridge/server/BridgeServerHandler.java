package com.prirarix.mbs.bridge.server;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper.BridgeFrame;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper.Command;
import com.prirarix.mbs.bridge.core.exception.ErrorType;
import com.prirarix.mbs.tunnel.server.TunnelServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the bridge server stand-in (the cloud bridge server is not in this repo): handles one
 * connection, which logs in either as an agent or as a controller.
 */
public class BridgeServerHandler extends SimpleChannelInboundHandler<BridgeFrame> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeServerHandler.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final BridgeServer server;

    private Channel channel;

    /**
     * 以 agent 身份登录时的 agent id
     */
    private String agentId;

    /**
     * 以 controller 身份登录时所控制的 agent id，及 controller 的 id 和名称
     */
    private String controlledAgentId;
    private String controllerId;
    private String controllerName;

    public BridgeServerHandler(BridgeServer server) {
        this.server = server;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, BridgeFrame frame) throws Exception {
        int id = frame.getId();
        if (!BridgeServer.FRAME_VERSION.equals(frame.getVersion())) {
            ctx.writeAndFlush(error(id, "协议版本不一致", ErrorType.VERSION_NOT_MATCH));
            return;
        }
        try {
            switch (frame.getCommand()) {
                case PING:
                    ctx.writeAndFlush(frame(Command.PONG, id).build());
                    break;
                case OK_RESPONSE:
                case ERROR_RESPONSE:
                    handleAgentResponse(frame);
                    break;
                case GET_AGENT_ID:
                    ctx.writeAndFlush(frame(Command.OK_RESPONSE, id).setGetAgentIdResponseBody(
                            BridgeFrameWrapper.GetAgentIdResponseBody.newBuilder()
                                    .setAgentId(BridgeServer.agentIdOf(frame.getGetAgentIdRequestBody().getHardwareId())))
                            .build());
                    break;
                case GET_PUBLIC_IP:
                    String ip = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
                    ctx.writeAndFlush(frame(Command.OK_RESPONSE, id).setGetPublicIpResponseBody(
                            BridgeFrameWrapper.GetPublicIpResponseBody.newBuilder().setIp(ip)).build());
                    break;
                case AGENT_LOGIN_REQUEST:
                    handleAgentLogin(ctx, frame);
                    break;
                case UPDATE_AGENT_REQUEST:
                    BridgeServer.AgentSession session = agentId == null ? null : server.agents.get(agentId);
                    if (session == null || session.channel != channel) {
                        ctx.writeAndFlush(error(id, "agent未登录", null));
                        return;
                    }
                    session.validateCode = frame.getUpdateAgentRequestBody().getValidateCode();
                    ctx.writeAndFlush(frame(Command.OK_RESPONSE, id).build());
                    break;
                case CONTROLLER_LOGIN_REQUEST:
                    handleControllerLogin(ctx, frame);
                    break;
                case APPLY_TUNNEL_REQUEST:
                    handleApplyTunnel(ctx, frame);
                    break;
                case START_LOCAL_SERVER_REQUEST:
                case STOP_LOCAL_SERVER_REQUEST:
                case OPEN_TUNNEL_REQUEST:
                case CLOSE_TUNNEL_REQUEST:
                case PING_TEST:
                    relayToAgent(ctx, frame);
                    break;
                default:
                    ctx.writeAndFlush(error(id, "不支持的命令：" + frame.getCommand(), null));
                    break;
            }
        } catch (Exception e) {
            LOGGER.error("处理{}失败", frame.getCommand(), e);
            ctx.writeAndFlush(error(id, "服务端错误：" + e.getMessage(), ErrorType.SERVER_ERROR));
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (agentId != null) {
            BridgeServer.AgentSession session = server.agents.get(agentId);
            // 被新登录替换的旧连接断开时不发通知
            if (session != null && session.channel == channel && server.agents.remove(agentId, session)) {
                LOGGER.info("agent {} 下线", agentId);
                for (Map.Entry<Integer, BridgeServer.PendingRequest> entry : server.pendingRequests.entrySet()) {
                    BridgeServer.PendingRequest pending = entry.getValue();
                    if (pending.agent == channel && server.pendingRequests.remove(entry.getKey(), pending)) {
                        pending.controller.writeAndFlush(error(pending.id, "桥控网关已下线", null));
                    }
                }
                for (BridgeServerHandler controller : server.controllers.values()) {
                    if (agentId.equals(controller.controlledAgentId)) {
                        controller.channel.writeAndFlush(frame(Command.AGENT_OFFLINE_NOTIFICATION, 0)
                                .setAgentOfflineNotificationBody(
                                        BridgeFrameWrapper.AgentOfflineNotificationBody.getDefaultInstance())
                                .build());
                    }
                }
            }
        }
        if (controlledAgentId != null && server.controllers.remove(channel) != null) {
            LOGGER.info("controller {}（{}）下线", controllerId, controllerName);
            BridgeServer.AgentSession session = server.agents.get(controlledAgentId);
            if (session != null) {
                session.channel.writeAndFlush(frame(Command.CONTROLLER_OFFLINE_NOTIFICATION, 0)
                        .setControllerOfflineNotificationBody(BridgeFrameWrapper.ControllerOfflineNotificationBody
                                .newBuilder().setControllerId(controllerId).setControllerName(controllerName))
                        .build());
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.warn("桥接连接异常：{}", cause.getMessage());
        ctx.close();
    }

    /**
     * agent 登录：用户名为 agent id，密码为硬件id；同一 agent 的新登录替换之前的连接（旧连接不关闭）
     */
    private void handleAgentLogin(ChannelHandlerContext ctx, BridgeFrame frame) {
        BridgeFrameWrapper.AgentLoginRequestBody body = frame.getAgentLoginRequestBody();
        if (controlledAgentId != null || !BridgeServer.agentIdOf(body.getPassword()).equals(body.getUsername())) {
            ctx.writeAndFlush(error(frame.getId(), "用户名或密码错误", null));
            return;
        }
        agentId = body.getUsername();
        BridgeServer.AgentSession old = server.agents.put(agentId,
                new BridgeServer.AgentSession(channel, body.getValidateCode()));
        LOGGER.info("agent {} 登录{}", agentId, old == null ? "" : "，替换之前的连接");
        ctx.writeAndFlush(frame(Command.OK_RESPONSE, frame.getId()).build());
    }

    /**
     * controller 登录：用户名为 agent id，密码为该 agent 当前的验证码
     */
    private void handleControllerLogin(ChannelHandlerContext ctx, BridgeFrame frame) {
        BridgeFrameWrapper.ControllerLoginRequestBody body = frame.getControllerLoginRequestBody();
        BridgeServer.AgentSession session = server.agents.get(body.getUsername());
        if (agentId != null || session == null) {
            ctx.writeAndFlush(error(frame.getId(), "桥控网关不在线", null));
            return;
        }
        if (!session.validateCode.equals(body.getPassword())) {
            ctx.writeAndFlush(error(frame.getId(), "验证码错误", null));
            return;
        }
        controlledAgentId = body.getUsername();
        controllerId = body.getControllerId();
        controllerName = body.getControllerName();
        server.controllers.put(channel, this);
        LOGGER.info("controller {}（{}）登录，控制 agent {}", controllerId, controllerName, controlledAgentId);
        ctx.writeAndFlush(frame(Command.OK_RESPONSE, frame.getId()).build());
    }

    /**
     * 申请隧道：分配隧道id、令牌及转发端口，并向隧道服务登记
     */
    private void handleApplyTunnel(ChannelHandlerContext ctx, BridgeFrame frame) throws Exception {
        if (agentId == null && controlledAgentId == null) {
            ctx.writeAndFlush(error(frame.getId(), "未登录", null));
            return;
        }
        int forwardPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            forwardPort = socket.getLocalPort();
        }
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        String tunnelServerToken = HexFormat.of().formatHex(token);
        server.tunnelServer.register(tunnelServerToken, forwardPort);
        String tunnelId = UUID.randomUUID().toString();
        LOGGER.info("申请隧道 {}（{}），转发端口：{}", tunnelId, frame.getApplyTunnelRequestBody().getProtocol(), forwardPort);
        ctx.writeAndFlush(frame(Command.OK_RESPONSE, frame.getId()).setApplyTunnelResponseBody(
                BridgeFrameWrapper.ApplyTunnelResponseBody.newBuilder()
                        .setTunnelId(tunnelId)
                        .setTunnelServerHost(TunnelServer.HOST)
                        .setTunnelServerPort(server.tunnelServer.getPort())
                        .setTunnelServerToken(tunnelServerToken)
                        .setForwardPort(forwardPort))
                .build());
    }

    /**
     * 把 controller 的请求以服务端分配的 id 转给其 agent
     */
    private void relayToAgent(ChannelHandlerContext ctx, BridgeFrame frame) {
        if (controlledAgentId == null) {
            ctx.writeAndFlush(error(frame.getId(), "controller未登录", null));
            return;
        }
        BridgeServer.AgentSession session = server.agents.get(controlledAgentId);
        if (session == null) {
            ctx.writeAndFlush(error(frame.getId(), "桥控网关不在线", null));
            return;
        }
        int relayId = server.relayId.getAndIncrement();
        server.pendingRequests.put(relayId, new BridgeServer.PendingRequest(channel, frame.getId(), session.channel));
        session.channel.writeAndFlush(frame.toBuilder().setId(relayId).build());
    }

    /**
     * agent 的回应以原 id 交回发起请求的 controller
     */
    private void handleAgentResponse(BridgeFrame frame) {
        BridgeServer.PendingRequest pending = server.pendingRequests.remove(frame.getId());
        if (pending == null) {
            LOGGER.warn("找不到待回应的请求，id：{}", frame.getId());
            return;
        }
        pending.controller.writeAndFlush(frame.toBuilder().setId(pending.id).build());
    }

    private static BridgeFrame.Builder frame(Command command, int id) {
        return BridgeFrame.newBuilder().setVersion(BridgeServer.FRAME_VERSION).setCommand(command).setId(id);
    }

    private static BridgeFrame error(int id, String briefMessage, ErrorType errorType) {
        return frame(Command.ERROR_RESPONSE, id).setErrorResponseBody(BridgeFrameWrapper.ErrorResponseBody.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setBriefMessage(briefMessage)
                .setErrorType(errorType == null ? "" : errorType.name()))
                .build();
    }
}
