/*
 * Drives one client connection on the Netty event loop. It writes caller requests, matches
 * incoming responses to them by frame id, keeps the link alive with pings, and answers calls the
 * server pushes. A caller thread in sendRequest registers a promise under the frame id, writes,
 * and waits. When an OK or ERROR response with that id arrives, handleResponse stores the frame
 * and completes the promise, and takeResponse returns the frame and clears both maps. Writer-idle
 * events trigger pings, each pong resets the count, and closing the channel notifies the owning
 * MonitorClient's listeners.
 */
package com.prirarix.mbs.monitor.client;

import com.prirarix.mbs.monitor.client.event.ClientListener;
import com.prirarix.mbs.monitor.client.util.ClientConstants;
import com.prirarix.mbs.monitor.client.util.ClientFrameUtils;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorClientHandler extends
        SimpleChannelInboundHandler<MonitorFrameWrapper.MonitorFrame> {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorClientHandler.class);
    /**
     * How long sendRequest waits for each response, in milliseconds.
     */
    private static final Integer TIMEOUT_MILLIS = 3000;
    /**
     * How many pings may go unanswered by a pong before the channel is closed.
     */
    private static final int MAX_PING_TIMES = 5;

    /**
     * Pings sent since the last pong; only the event loop thread reads or changes it.
     */
    private int pingCount = 0;
    /**
     * Saved in channelActive; sendRequest writes through it, so sendRequest cannot be used before
     * that point.
     */
    private ChannelHandlerContext context;
    private boolean active = false;
    /**
     * Static, so both maps are shared by every handler in the process and keyed only by frame id;
     * the client's static id counter keeps those keys apart.
     */
    private static final Map<Integer, ChannelPromise> pendingPromises = new ConcurrentHashMap<>();
    private static final Map<Integer, MonitorFrameWrapper.MonitorFrame> responses = new ConcurrentHashMap<>();
    private MonitorClient client;

    public MonitorClientHandler(MonitorClient monitorClient) {
        client = monitorClient;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        context = ctx;
        // Set only after the context is stored; MonitorClient.connect polls this flag before its
        // first sendRequest.
        active = true;
        LOG.info("链路建立, channelId: " + ctx.channel().id().toString());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx,
                                MonitorFrameWrapper.MonitorFrame frame) throws Exception {
        MonitorFrameWrapper.Command command = frame.getCommand();
        // Responses wake a waiting sendRequest, PONG resets the keep-alive count, and CALL_REQUEST
        // is a call started by the server; any other command is ignored.
        switch (command) {
            case ERROR_RESPONSE:
            case OK_RESPONSE:
                handleResponse(ctx, frame);
                break;
            case PONG:
                handlePong(ctx, frame);
                break;
            case CALL_REQUEST:
                handleCallRequest(ctx, frame);
                break;
            default:
                break;
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if(!(evt instanceof IdleStateEvent)) {
            return;
        }
        IdleState state = ((IdleStateEvent) evt).state();
        // Fires after the channel has written nothing for the idle time set in
        // MonitorClientInitializer. With 5 s and a silent server, pings go out at about 5, 10, 15,
        // 20 and 25 s, pingCount reaches 5, and the event at about 30 s closes the channel.
        if(state == IdleState.WRITER_IDLE) {
            if (pingCount >= MAX_PING_TIMES) {
                LOG.warn("keep-alive: ping times reach max, close channel");
                ctx.close();
            } else {
                ctx.writeAndFlush(MonitorFrameWrapper.MonitorFrame.newBuilder().
                        setVersion(ClientConstants.FRAME_VERSION)
                        .setCommand(MonitorFrameWrapper.Command.PING)
                        .build());
                pingCount++;
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOG.error("链路异常关闭", cause);
        // Closing leads to channelInactive, so listeners learn of the failure as a disconnect.
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOG.info("链路关闭, channelId: " + ctx.channel().id().toString());
        // Runs on the event loop thread, so a listener that blocks here stalls this channel's I/O.
        for(ClientListener listener : client.clientListeners) {
            listener.disconnected();
        }
    }

    // Blocks until the response arrives or the timeout elapses; returns null on timeout.
    public MonitorFrameWrapper.MonitorFrame sendRequest(MonitorFrameWrapper.MonitorFrame frame){
        // Both maps are keyed by this id, so it must be unique among requests in flight.
        int id = frame.getId();
        // The promise is registered before the write, so even a very fast response finds it.
        ChannelPromise promise = context.channel().newPromise();
        pendingPromises.put(id, promise);
        context.writeAndFlush(frame);
        // Returns on completion or once TIMEOUT_MILLIS has passed; the result is not checked,
        // because the lookup in takeResponse tells the two cases apart.
        promise.awaitUninterruptibly(TIMEOUT_MILLIS);
        return takeResponse(id);
    }

    /**
     * Clears the id from both maps whether or not a response came, so a late response to a
     * timed-out request finds no promise and is dropped.
     */
    private MonitorFrameWrapper.MonitorFrame takeResponse(int id) {
        MonitorFrameWrapper.MonitorFrame frame = responses.get(id);
        pendingPromises.remove(id);
        responses.remove(id);
        return frame;
    }

    private void handleResponse(ChannelHandlerContext context,
                                MonitorFrameWrapper.MonitorFrame frame) {
        int id = frame.getId();
        ChannelPromise promise = pendingPromises.get(id);
        // A response whose request already timed out has no promise and is dropped.
        if(promise == null) {
            return;
        }
        // The frame is stored before the promise completes, so the lookup in the woken caller
        // finds it.
        responses.put(id, frame);
        promise.setSuccess();
    }

    private void handlePong(ChannelHandlerContext context,
                            MonitorFrameWrapper.MonitorFrame frame) {
        pingCount = 0;
    }

    private void handleCallRequest(ChannelHandlerContext context,
                            MonitorFrameWrapper.MonitorFrame frame) {
        // The reply carries the request's id, the same pairing that handleResponse relies on for
        // responses on this side.
        int id = frame.getId();
        MonitorFrameWrapper.CallRequestBody callRequestBody = frame.getCallRequestBody();
        try {
            // The exception thrown here is caught below and turned into an error response, so the
            // server still gets an answer.
            if(client.callHandler == null) {
                throw new IllegalStateException("无callHandler");
            }
            String method = callRequestBody.getMethod();
            String params = callRequestBody.getParams();
            // Runs on the event loop thread, so a slow handleCall delays every other frame on this
            // channel, pongs included.
            String result = client.callHandler.handleCall(method, params);
            // Protobuf setters reject null, so a null result is sent as an empty string.
            if(result == null) {
                result = "";
            }
            MonitorFrameWrapper.CallResponseBody body = MonitorFrameWrapper.CallResponseBody.newBuilder()
                    .setResult(result).build();
            context.writeAndFlush(MonitorFrameWrapper.MonitorFrame.newBuilder()
                    .setVersion(ClientConstants.FRAME_VERSION)
                    .setCommand(MonitorFrameWrapper.Command.OK_RESPONSE)
                    .setId(id)
                    .setCallResponseBody(body)
                    .build());
        } catch (Exception e) {
            LOG.error("handleCall失败", e);
            context.writeAndFlush(ClientFrameUtils.createErrorResponse(frame.getId(), "handleCall失败" + e.getMessage()));
        }
    }
}
