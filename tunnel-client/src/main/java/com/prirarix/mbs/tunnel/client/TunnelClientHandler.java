package com.prirarix.mbs.tunnel.client;

import com.prirarix.mbs.tunnel.client.connector.Connector;
import com.prirarix.mbs.tunnel.client.util.ClientConstants;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.ChannelClosedBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Command;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TransferDataBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives frames on the tunnel channel. It matches responses to blocked requests by frame id,
 * relays data and close notices to local connections, and sends keep-alive pings.
 */
public class TunnelClientHandler extends SimpleChannelInboundHandler<TunnelFrame> {
    private static final Logger logger = LoggerFactory.getLogger(TunnelClientHandler.class);

    /**
     * The longest time sendRequest waits for a response.
     */
    private static final Integer timeoutMillis = 3000;

    private static final int maxPingFailures = 5;

    /**
     * Pings sent since the last PONG. The channel closes once this reaches maxPingFailures.
     */
    private int pingCount = 0;

    private String localHost;
    private int localPort;

    private ChannelHandlerContext context;
    private volatile boolean active = false;

    /**
     * Both maps are keyed by frame id and shared between the caller and the event loop. An entry
     * lives only between sendRequest and takeResponse.
     */
    private Map<Integer, ChannelPromise> pendingPromises = new ConcurrentHashMap<>();
    private Map<Integer, TunnelFrame> responses = new ConcurrentHashMap<>();

    /**
     * Created by the first data or channel-closed frame and bound to this tunnel channel.
     */
    protected Connector connector;

    /**
     * Local connects started for an acceptor channel id, read and written on the tunnel channel's
     * event loop only. An entry stays until the server reports the id closed, so data arriving
     * after the local side closed does not connect again.
     */
    private Map<String, ChannelFuture> connectingChannels = new HashMap<>();

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.context = ctx;
        active = true;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TunnelFrame frame) throws Exception {
        Command command = frame.getCommand();
        switch (command) {
            case ERROR_RESPONSE:
            case OK_RESPONSE:
                handleResponse(ctx, frame);
                break;
            case TRANSFER_DATA:
                handleTransferData(ctx, frame);
                break;
            case CHANNEL_CLOSED:
                handleChannelClosed(ctx, frame);
                break;
            case PONG:
                handlePong(ctx, frame);
                break;
            // Other commands are ignored.
            default:
                break;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.warn("tunnel channel exceptionCaught, reason:{}", cause.getMessage());
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (!(evt instanceof IdleStateEvent)) {
            return;
        }

        IdleStateEvent event = (IdleStateEvent) evt;
        // This fires after 5 s without a write. Each ping is itself a write, so with no PONG a
        // ping goes out about every 5 s. The sixth idle event, roughly 30 s in, closes the
        // channel.
        if (event.state() == IdleState.WRITER_IDLE) {
            if (pingCount >= maxPingFailures) {
                logger.warn("keep-alive: ping times reach max, close channel");
                ctx.close();
                return;
            }
            ctx.writeAndFlush(TunnelFrame.newBuilder()
                    .setVersion(ClientConstants.FRAME_VERSION)
                    .setCommand(Command.PING).build());
            pingCount++;
        }
    }

    public void setLocalHostAndPort(String localHost, int localPort) {
        this.localHost = localHost;
        this.localPort = localPort;
    }

    public TunnelFrame sendRequest(TunnelFrame frame) {
        int id = frame.getId();
        // This is a fresh promise, not the write's future, and only handleResponse completes it, so
        // it is registered before the request is written.
        ChannelPromise promise = this.context.channel().newPromise();

        pendingPromises.put(id, promise);
        this.context.writeAndFlush(frame);
        // Call this off the channel's event loop, because the response that completes the promise
        // is read on that loop. It returns null when no response arrives within 3000 ms.
        promise.awaitUninterruptibly(timeoutMillis);

        return takeResponse(id);
    }

    public boolean isActive() {
        return active;
    }

    private TunnelFrame takeResponse(int id) {
        TunnelFrame response = responses.get(id);

        pendingPromises.remove(id);
        responses.remove(id);

        return response;
    }

    private void handleResponse(ChannelHandlerContext context, TunnelFrame response) {
        int id = response.getId();
        ChannelPromise promise = pendingPromises.get(id);
        // A response that no request waits for any more (it came after the timeout) is dropped.
        if (promise == null) {
            return;
        }
        responses.put(id, response);
        promise.setSuccess();
    }

    private void handleTransferData(ChannelHandlerContext context, TunnelFrame frame) {
        TransferDataBody transferDataBody = frame.getTransferDataBody();
        String acceptorChannelId = transferDataBody.getAcceptorChannelId();
        byte[] data = transferDataBody.getData().toByteArray();
        if (this.connector == null) {
            this.connector = new Connector(context.channel());
        }
        if (!connector.hasConnectorChannel(acceptorChannelId)) {
            // Data that arrives while the local connect is still pending waits on the same connect;
            // after a failed connect the next data connects again. Each listener is added after
            // Connector.connect's own, and Netty notifies listeners in the order they were added,
            // so the channel is registered under the id and earlier data is written first.
            connectingChannels.compute(acceptorChannelId, (id, pending) ->
                    pending == null || pending.isDone() && !pending.isSuccess()
                            ? connector.connect(localHost, localPort, id) : pending)
                    .addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture channelFuture) {
                            if (channelFuture.isSuccess()) {
                                connector.writeToTarget(acceptorChannelId, data);
                            } else {
                                logger.error("connect failed");
                            }
                        }
                    });
        } else {
            connector.writeToTarget(acceptorChannelId, data);
        }
    }

    private void handleChannelClosed(ChannelHandlerContext context, TunnelFrame frame) {
        ChannelClosedBody channelClosedBody = frame.getChannelClosedBody();
        String channelId = channelClosedBody.getChannelId();
        if (this.connector == null) {
            this.connector = new Connector(context.channel());
        }
        // No more data comes for this id, so its connect is forgotten too.
        connectingChannels.remove(channelId);
        connector.closeChannel(channelId);
    }

    private void handlePong(ChannelHandlerContext context, TunnelFrame frame) {
        // Any PONG clears the count; its id is not checked.
        pingCount = 0;
    }
}
