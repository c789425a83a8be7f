package com.prirarix.mbs.tunnel.client;

import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContextBuilder;

import io.netty.handler.timeout.IdleStateHandler;

public class TunnelClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final int writerIdleSeconds = 5;

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        final ChannelPipeline pipeline = socketChannel.pipeline();
        // Only write idleness is tracked; it drives the handler's pings.
        pipeline.addLast(new IdleStateHandler(0, writerIdleSeconds, 0));
        pipeline.addLast("sslHandler", SslContextBuilder.forClient()
                .build().newHandler(socketChannel.alloc()));
        // Outbound frames go through the protobuf encoder, then get a 4-byte length prefix, then
        // pass through TLS.
        pipeline.addLast(new LengthFieldPrepender(4));
        // Reads a 4-byte length, rejects frames over 10485760 bytes, and strips the prefix before
        // protobuf decoding.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0, 4));
        pipeline.addLast(new ProtobufDecoder(TunnelFrame.getDefaultInstance()));
        pipeline.addLast(new ProtobufEncoder());
        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));
        // TunnelClient.connect looks the handler up by this name.
        pipeline.addLast("clientHandler", new TunnelClientHandler());
    }

}
