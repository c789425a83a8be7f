/*
 * Opens and tracks local TCP connections, one per acceptor channel id, that carry tunnel data to a
 * local service. All of them come from one bootstrap and one shared traffic shaper, on an event
 * loop group shared by every instance; connectorChannels maps each id to its open channel.
 * TunnelClientHandler calls connect on the first data for an id, writeToTarget for later data and
 * closeChannel when the server reports the id closed, and TunnelClient calls dispose when
 * forwarding stops. Each channel's ConnectorHandler sends what the local side answers back over
 * the tunnel channel.
 */
package com.prirarix.mbs.tunnel.client.connector;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector {
    private static final Logger logger = LoggerFactory.getLogger(Connector.class);
    private static final int trafficLimitBytes = 512 * 1024; // 每窗口期（默认1秒）带宽限制

    private static EventLoopGroup eventLoopGroup = new NioEventLoopGroup(4);

    /**
     * The acceptor channel id travels with the channel, so its handler has the id before the
     * connection can read anything (a server may speak first).
     */
    private static final AttributeKey<String> ACCEPTOR_CHANNEL_ID = AttributeKey.valueOf("acceptorChannelId");

    private Bootstrap bootstrap;
    private Map<String, Channel> connectorChannels = new ConcurrentHashMap<>();

    private GlobalTrafficShapingHandler trafficShapingHandler;
    private DefaultEventExecutorGroup eventExecutors;


    public Connector(Channel tunnelClientChannel) {
        this.eventExecutors = new DefaultEventExecutorGroup(1);
        // One shaper instance is added to every connector pipeline, so the limit of 512 * 1024 =
        // 524288 bytes applies to all of them together, once for writes and once for reads; its
        // checks run on the one-thread executor group created just before.
        this.trafficShapingHandler = new GlobalTrafficShapingHandler(eventExecutors, trafficLimitBytes, trafficLimitBytes);

        this.bootstrap = new Bootstrap();
        // After 10000 ms without a connection the returned future fails; the caller logs it and
        // the next data for the id tries again.
        this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        this.bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // False leaves Nagle's algorithm on, so small writes may be held back and merged.
        this.bootstrap.option(ChannelOption.TCP_NODELAY, false);
        this.bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class);
        this.bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                ConnectorHandler connectorHandler = new ConnectorHandler(tunnelClientChannel);
                connectorHandler.setAcceptorChannelId(socketChannel.attr(ACCEPTOR_CHANNEL_ID).get());

                final ChannelPipeline pipeline = socketChannel.pipeline();
                pipeline.addLast(trafficShapingHandler);
                pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));
                pipeline.addLast("connectorHandler", connectorHandler);
            }
        });
    }


    /**
     * 方法描述： 连接
     *
     * @param host host
     * @param port port
     * @param acceptorChannelId acceptorChannelId
     * @return io.netty.channel.ChannelFuture
     */
    public ChannelFuture connect(String host, int port, String acceptorChannelId) {
        // Cloning gives each connect its own copy of the options and attributes, so the id
        // attribute set here reaches only this connection even when several connects run at once;
        // the handler and group are shared with the base bootstrap.
        ChannelFuture future = this.bootstrap.clone().attr(ACCEPTOR_CHANNEL_ID, acceptorChannelId).connect(host, port);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture channelFuture) {
                if (channelFuture.isSuccess()) {
                    Channel connectChannel = channelFuture.channel();
                    // An id is registered only on success and only while the channel is open. A
                    // failed connect leaves no entry, so the next data frame for that id tries to
                    // connect again.
                    connectorChannels.put(acceptorChannelId, connectChannel);
                    connectChannel.closeFuture().addListener(f -> connectorChannels.remove(acceptorChannelId));
                    ConnectorHandler handler = (ConnectorHandler) connectChannel.pipeline()
                            .get("connectorHandler");
                    // The handler already has this id from initChannel; this sets the same value
                    // again.
                    handler.setAcceptorChannelId(acceptorChannelId);
                } else {
                    logger.error("connect failed");
                }
            }
        });
        return future;
    }


    public boolean hasConnectorChannel(String acceptorChannelId) {
        return this.connectorChannels.containsKey(acceptorChannelId);
    }

    public void writeToTarget(String acceptorChannelId, byte[] bytes) {
        Channel channel = this.connectorChannels.get(acceptorChannelId);
        if (channel == null) {
            logger.error("can't find channel, id:{}", acceptorChannelId);
            return;
        }

        // Data for a channel that is no longer active is dropped and the channel closed.
        if (channel.isActive()) {
            // The array is wrapped, not copied, so it must not change until the write completes.
            channel.writeAndFlush(Unpooled.wrappedBuffer(bytes));
        } else {
            channel.close();
        }
    }

    public void closeChannel(String acceptorChannelId) {
        Channel channel = this.connectorChannels.get(acceptorChannelId);
        // Unknown ids are ignored; the entry goes when the channel has closed.
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Closing is asynchronous; each close removes its entry through the close listener registered
     * in connect. The static event loop group stays running for other instances.
     */
    public void dispose() {
        for (Map.Entry<String, Channel> entry : connectorChannels.entrySet()) {
            entry.getValue().close();
        }
        trafficShapingHandler.release();
        eventExecutors.shutdownGracefully();
    }

}
