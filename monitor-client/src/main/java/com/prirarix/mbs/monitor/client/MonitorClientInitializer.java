/*
 * Builds the pipeline of each new client channel in this order: idle detection, TLS, a 4-byte
 * length prefix around every protobuf-encoded MonitorFrame, debug logging, and last the
 * MonitorClientHandler, which the client fetches by name.
 */
package com.prirarix.mbs.monitor.client;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import io.netty.handler.timeout.IdleStateHandler;

public class MonitorClientInitializer extends
        ChannelInitializer<SocketChannel> {

    private static final int IDLE_TIMEOUT_SECONDS = 5;
    private MonitorClient client;
    public MonitorClientInitializer(MonitorClient monitorClient) {
        client = monitorClient;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // Only writer idle is watched, since the reader and all-idle times are 0; after 5 s with
        // no write, the handler gets a WRITER_IDLE event and sends a ping.
        pipeline.addLast(new IdleStateHandler(0,
                IDLE_TIMEOUT_SECONDS, 0));
        SslContext sslContext = SslContextBuilder.forClient()
                .build();
        // Placed ahead of the framing handlers, so length prefixes and protobuf bytes travel
        // inside the TLS stream.
        pipeline.addLast("sslHandler", sslContext.newHandler(ch.alloc()));

        pipeline.addLast(new LengthFieldPrepender(4));
        // Reads a 4-byte length at offset 0 and strips it to match the prepender: a 300-byte
        // message arrives as 00 00 01 2C plus 300 bytes and is passed on as those 300 bytes. A
        // frame longer than the first argument is rejected.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(10485760, 0, 4, 0, 4));
        pipeline.addLast(new ProtobufDecoder(MonitorFrameWrapper.MonitorFrame.getDefaultInstance()));
        pipeline.addLast(new ProtobufEncoder());
        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));
        // Added last, so frames this handler writes pass the encoder and prepender on their way
        // out.
        pipeline.addLast("clientHandler", new MonitorClientHandler(client));
    }
}
