/*
 * Builds the pipeline of the tunnel connection to the server: TLS to the given host and port,
 * frames with a four-byte length prefix each holding one protobuf TunnelFrame, a 5-second writer
 * idle timer, and last the handler registered as clientHandler, which TunnelClient looks up by
 * that name after connecting.
 */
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
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import javax.net.ssl.SSLParameters;

public class TunnelClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final int writerIdleSeconds = 5;

    private final String host;
    private final int port;

    public TunnelClientInitializer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        final ChannelPipeline pipeline = socketChannel.pipeline();
        // After 5 seconds with no writes this fires a WRITER_IDLE event, which TunnelClientHandler
        // answers with a PING.
        pipeline.addLast(new IdleStateHandler(0, writerIdleSeconds, 0));
        // The server certificate must name the host connected to; the default trust store applies.
        SslHandler sslHandler = SslContextBuilder.forClient()
                .build().newHandler(socketChannel.alloc(), host, port);
        SSLParameters sslParameters = sslHandler.engine().getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslHandler.engine().setSSLParameters(sslParameters);
        pipeline.addLast("sslHandler", sslHandler);
        // Outbound frames pass from the encoder back through this prepender to TLS, so every
        // encrypted message carries a 4-byte length ahead of the protobuf bytes.
        pipeline.addLast(new LengthFieldPrepender(4));
        // Reads the 4-byte length at offset 0, strips it (last argument 4) and fails frames over
        // 10 * 1024 * 1024 = 10485760 bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0, 4));
        pipeline.addLast(new ProtobufDecoder(TunnelFrame.getDefaultInstance()));
        pipeline.addLast(new ProtobufEncoder());
        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));
        pipeline.addLast("clientHandler", new TunnelClientHandler());
    }

}
