/*
 * Sits at the end of the client pipeline and handles every decoded BridgeFrame on the channel's
 * event loop. Replies to this client's own requests are matched by frame id: sendRequest parks a
 * promise under the id, handleResponse stores the reply and completes the promise, and the caller
 * collects the reply. Requests started by the server go to the client's TunnelClientService and
 * are answered with an OK or error response that carries the request id, while offline notices go
 * to the listeners. Writer-idle events send pings, a pong resets the miss count, and too many
 * misses close the channel.
 */
package com.prirarix.mbs.bridge.client;

import com.prirarix.mbs.bridge.client.util.ClientConstants;
import com.prirarix.mbs.bridge.client.util.ClientFrameUtils;
import com.prirarix.mbs.bridge.client.util.PingUtils;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge Client 处理器，处理心跳及请求回应，隧道业务逻辑通过 TunnelClientService 实现
 */
public class BridgeClientHandler extends SimpleChannelInboundHandler<BridgeFrameWrapper.BridgeFrame> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeClientHandler.class);

    /**
     * 最大ping次数
     */
    private static final int MAX_PING_TIMES = 5;

    /**
     * 未收到回应的ping次数
     */
    private int pingCount = 0;

    /**
     * 客户端名称
     */
    private String name;

    /**
     * 客户端索引
     */
    private int index;

    /**
     * 通道上下文
     */
    private ChannelHandlerContext context;

    /**
     * 活动状态，用于判断channel是否已经处于active状态
     */
    private boolean active = false;

    /**
     * 待回应的key与promise对应表
     */
    private Map<Integer, ChannelPromise> promises = new ConcurrentHashMap<>();

    /**
     * 待回应的key与response对应表
     */
    private Map<Integer, BridgeFrameWrapper.BridgeFrame> responses = new ConcurrentHashMap<>();

    /**
     * 隧道客户端
     */
    private BaseBridgeClient client;

    /**
     * 构造方法，初始化必要组件
     *
     * @param bridgeClient 隧道客户端
     */
    public BridgeClientHandler(BaseBridgeClient bridgeClient) {
        this.client = bridgeClient;
    }

    /**
     * Saving ctx here is what makes sendRequest usable; before this runs, context is null.
     */
    public void channelActive(ChannelHandlerContext ctx)
            throws Exception {
        context = ctx;
        active = true;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, BridgeFrameWrapper.BridgeFrame frame)
            throws Exception {

        BridgeFrameWrapper.Command command = frame.getCommand();

        // OK and ERROR responses share one path because the caller decides how to treat an error;
        // commands not listed are ignored.
        switch (command) {
            case ERROR_RESPONSE:
            case OK_RESPONSE:
                handleResponse(ctx, frame);
                break;
            case PONG:
                handlePong(ctx, frame);
                break;
            case OPEN_TUNNEL_REQUEST:
                handleOpenTunnel(ctx, frame);
                break;
            case CLOSE_TUNNEL_REQUEST:
                handleCloseTunnel(ctx, frame);
                break;
            case START_LOCAL_SERVER_REQUEST:
                handleStartLocalServer(ctx, frame);
                break;
            case STOP_LOCAL_SERVER_REQUEST:
                handleStopLocalServer(ctx, frame);
                break;
            case PING_TEST:
                handlePingTest(ctx, frame);
                break;
            case AGENT_OFFLINE_NOTIFICATION:
                handleAgentOffline(ctx, frame);
                break;
            case CONTROLLER_OFFLINE_NOTIFICATION:
                handleControllerOffline(ctx, frame);
                break;
            default:
                break;
        }
    }

    /**
     * Closing the channel leads to channelInactive, so an error also ends with the disconnect
     * listeners being called.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.warn("bridge channel exceptionCaught", cause);
        ctx.close();
    }

    /**
     * Each listener is told on its own, and either may be absent. Requests still waiting in
     * sendRequest are left to their own timeout.
     */
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.warn("bridge client channel inactive");
        active = false;
        if (client.agentListener != null) {
            client.agentListener.disconnected();
        }
        if (client.controllerListener != null) {
            client.controllerListener.disconnected();
        }
    }

    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (!(evt instanceof IdleStateEvent)) {
            return;
        }

        // The IdleStateHandler is built with reader and all-idle times of 0, so only WRITER_IDLE
        // events reach this point.
        if (((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
            if (pingCount >= MAX_PING_TIMES) {
                LOGGER.warn("keep-alive: ping times reach max, close channel");
                ctx.close();
                return;
            }

            // The ping carries no id; a PONG is answered only by resetting pingCount, not by
            // matching an id.
            ctx.writeAndFlush(
                    BridgeFrameWrapper.BridgeFrame.newBuilder()
                            .setVersion(ClientConstants.FRAME_VERSION)
                            .setCommand(BridgeFrameWrapper.Command.PING)
                            .build()
            );
            pingCount++;
        }
    }

    /**
     * Blocks the calling thread for up to timeout ms. Because the reply is processed on the event
     * loop, the caller must run on another thread. Returns null when no reply with the frame's id
     * arrived in time.
     */
    public BridgeFrameWrapper.BridgeFrame sendRequest(BridgeFrameWrapper.BridgeFrame frame, long timeout) {
        int id = frame.getId();
        // Requires channelActive to have run, otherwise context is null. The promise is a new one,
        // not the write future; it completes only when handleResponse sees a reply with this id,
        // so it is registered before the request is written.
        ChannelPromise promise = context.channel().newPromise();
        promises.put(id, promise);
        context.writeAndFlush(frame);
        promise.awaitUninterruptibly(timeout);
        // After a timeout, responses holds nothing for this id, so res is null; a reply that
        // arrives after these removes finds no promise, and handleResponse drops it.
        BridgeFrameWrapper.BridgeFrame res = responses.get(id);
        promises.remove(id);
        responses.remove(id);
        return res;
    }

    /**
     * 判断channel是否处于active状态
     *
     * @return 是否处于active状态
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 处理回应包
     */
    private void handleResponse(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        int id = frame.getId();
        // The response is stored before the promise completes, so the woken waiter finds it. A
        // response with no waiting promise (it came after the timeout) is dropped.
        ChannelPromise promise = promises.get(id);
        if (promise != null) {
            responses.put(id, frame);
            promise.setSuccess();
        }
    }

    /**
     * 处理返回的pong包
     */
    private void handlePong(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        // Any pong clears the miss count, so the channel only closes after MAX_PING_TIMES pings in
        // a row go unanswered.
        pingCount = 0;
    }

    /**
     * 处理opentunnel包
     */
    private void handleOpenTunnel(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        // The id is echoed in the reply so the server can match it with its own request.
        int id = frame.getId();
        BridgeFrameWrapper.OpenTunnelRequestBody openTunnelRequestBody = frame.getOpenTunnelRequestBody();

        OpenTunnelInput input = new OpenTunnelInput();
        input.setTunnelId(openTunnelRequestBody.getTunnelId());
        input.setTunnelServerHost(openTunnelRequestBody.getTunnelServerHost());
        input.setTunnelServerPort(openTunnelRequestBody.getTunnelServerPort());
        input.setTunnelServerToken(openTunnelRequestBody.getTunnelServerToken());
        input.setLocalServerHost(openTunnelRequestBody.getLocalServerHost());
        input.setLocalServerPort(openTunnelRequestBody.getLocalServerPort());

        try {
            // Runs on the event loop, so other frames on this channel wait until openTunnel
            // returns; any exception it throws is answered with an error response under the same
            // id.
            client.tunnelClientService.openTunnel(input);

            BridgeFrameWrapper.OpenTunnelResponseBody body =
                    BridgeFrameWrapper.OpenTunnelResponseBody.newBuilder().build();

            context.writeAndFlush(
                    BridgeFrameWrapper.BridgeFrame.newBuilder()
                            .setVersion(ClientConstants.FRAME_VERSION)
                            .setCommand(BridgeFrameWrapper.Command.OK_RESPONSE)
                            .setId(id)
                            .setOpenTunnelResponseBody(body)
                            .build()
            );
        } catch (Exception e) {
            LOGGER.error("OpenTunnel失败", e);
            context.writeAndFlush(ClientFrameUtils.createErrorResponse(id, e));
        }
    }

    /**
     * 处理关闭隧道
     */
    private void handleCloseTunnel(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        int id = frame.getId();
        BridgeFrameWrapper.CloseTunnelRequestBody closeTunnelRequestBody = frame.getCloseTunnelRequestBody();

        try {
            // Only the tunnel id is passed on; the reply body is empty and just confirms the
            // close.
            client.tunnelClientService.closeTunnel(closeTunnelRequestBody.getTunnelId());

            BridgeFrameWrapper.CloseTunnelResponseBody body =
                    BridgeFrameWrapper.CloseTunnelResponseBody.newBuilder().build();

            context.writeAndFlush(
                    BridgeFrameWrapper.BridgeFrame.newBuilder()
                            .setVersion(ClientConstants.FRAME_VERSION)
                            .setCommand(BridgeFrameWrapper.Command.OK_RESPONSE)
                            .setId(id)
                            .setCloseTunnelResponseBody(body)
                            .build()
            );
        } catch (Exception e) {
            LOGGER.error("CloseTunnel失败", e);
            context.writeAndFlush(ClientFrameUtils.createErrorResponse(id, e));
        }
    }

    /**
     * 处理启动本地服务
     */
    private void handleStartLocalServer(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        int id = frame.getId();
        BridgeFrameWrapper.StartLocalServerRequestBody startLocalServerRequestBody = frame.getStartLocalServerRequestBody();

        StartLocalServerInput input = new StartLocalServerInput();
        try {
            // The protocol conversion is inside the try, so a name that ProtocolEnum lacks is
            // answered as an error response instead of reaching exceptionCaught.
            input.setProtocol(ProtocolEnum.valueOf(startLocalServerRequestBody.getProtocol().name()));
            input.setSuggestedPort(startLocalServerRequestBody.getSuggestedPort());
            input.setSerialPort(startLocalServerRequestBody.getSerialPort());
            input.setSerialBaudRate(startLocalServerRequestBody.getSerialBaudRate());

            StartLocalServerOutput output = client.tunnelClientService.startLocalServer(input);

            // Protobuf string setters reject null, so a null host, username or password from the
            // service throws inside the try and is answered as an error.
            BridgeFrameWrapper.StartLocalServerResponseBody body =
                    BridgeFrameWrapper.StartLocalServerResponseBody.newBuilder()
                            .setHost(output.getHost())
                            .setPort(output.getPort())
                            .setUsername(output.getUsername())
                            .setPassword(output.getPassword())
                            .build();

            context.writeAndFlush(
                    BridgeFrameWrapper.BridgeFrame.newBuilder()
                            .setVersion(ClientConstants.FRAME_VERSION)
                            .setCommand(BridgeFrameWrapper.Command.OK_RESPONSE)
                            .setId(id)
                            .setStartLocalServerResponseBody(body)
                            .build()
            );
        } catch (Exception e) {
            LOGGER.error("StartLocalServer失败", e);
            context.writeAndFlush(ClientFrameUtils.createErrorResponse(id, e));
        }
    }

    /**
     * 处理停止本地服务
     */
    private void handleStopLocalServer(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        int id = frame.getId();
        BridgeFrameWrapper.StopLocalServerRequestBody stopLocalServerRequestBody = frame.getStopLocalServerRequestBody();

        try {
            // Stopping is keyed only by protocol, with the same by-name conversion as in
            // handleStartLocalServer.
            ProtocolEnum protocol = ProtocolEnum.valueOf(stopLocalServerRequestBody.getProtocol().name());

            client.tunnelClientService.stopLocalServer(protocol);

            BridgeFrameWrapper.StopLocalServerResponseBody body =
                    BridgeFrameWrapper.StopLocalServerResponseBody.newBuilder()
                            .build();

            context.writeAndFlush(
                    BridgeFrameWrapper.BridgeFrame.newBuilder()
                            .setVersion(ClientConstants.FRAME_VERSION)
                            .setCommand(BridgeFrameWrapper.Command.OK_RESPONSE)
                            .setId(id)
                            .setStopLocalServerResponseBody(body)
                            .build()
            );
        } catch (Exception e) {
            LOGGER.error("StopLocalServer失败", e);
            context.writeAndFlush(ClientFrameUtils.createErrorResponse(id, e));
        }
    }

    /**
     * 处理ping test
     */
    private void handlePingTest(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        int id = frame.getId();
        BridgeFrameWrapper.PingTestRequestBody pingTestRequestBody = frame.getPingTestRequestBody();

        try {
            // Success is reported only if PingUtils.ping returns without throwing; the reply body
            // carries no result data.
            PingUtils.ping(pingTestRequestBody.getHost());

            BridgeFrameWrapper.PingTestResponseBody body =
                    BridgeFrameWrapper.PingTestResponseBody.newBuilder()
                            .build();

            context.writeAndFlush(
                    BridgeFrameWrapper.BridgeFrame.newBuilder()
                            .setVersion(ClientConstants.FRAME_VERSION)
                            .setCommand(BridgeFrameWrapper.Command.OK_RESPONSE)
                            .setId(id)
                            .setPingTestResponseBody(body)
                            .build()
            );
        } catch (Exception e) {
            LOGGER.error("PingTest失败", e);
            context.writeAndFlush(ClientFrameUtils.createErrorResponse(id, e));
        }
    }

    /**
     * 处理agent offline通知
     */
    private void handleAgentOffline(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        // An agent-offline notice is delivered to the controller listener, and a
        // controller-offline notice (below) to the agent listener; listener exceptions are
        // swallowed so the read path carries on.
        if (client.controllerListener != null) {
            try {
                client.controllerListener.agentOffline();
            } catch (Exception e) {
                // 不处理
            }
        }
    }

    /**
     * 处理controller offline通知
     */
    private void handleControllerOffline(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame frame) {
        // The controller's id and name from the notice are passed to the agent listener.
        BridgeFrameWrapper.ControllerOfflineNotificationBody controllerOfflineNotificationBody = frame.getControllerOfflineNotificationBody();

        if (client.agentListener != null) {
            try {
                client.agentListener.controllerOffline(
                        controllerOfflineNotificationBody.getControllerId(),
                        controllerOfflineNotificationBody.getControllerName()
                );
            } catch (Exception e) {
                // 不处理
            }
        }
    }

}
