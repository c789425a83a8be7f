/*
 * Builds the pipeline for each new bridge connection: TLS with host-name checking, 4-byte length
 * framing, protobuf encoding of BridgeFrame, and BridgeClientHandler at the end. Inbound bytes
 * pass through SSL, the frame decoder, the protobuf decoder and the logger before reaching the
 * handler. Outbound frames go through the protobuf encoder, the length prepender and SSL.
 */
package com.prirarix.mbs.bridge.client;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;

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

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * 客户端初始化器
 */
public class BridgeClientInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * 心跳间隔（秒）
     */
    private static final int WRITER_IDLE_SECONDS = 5;

    /**
     * 隧道客户端
     */
    private BaseBridgeClient client;

    /**
     * 构造方法，初始化必要组件
     *
     * @param bridgeClient 隧道客户端
     */
    public BridgeClientInitializer(BaseBridgeClient bridgeClient) {
        this.client = bridgeClient;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        // 断线检测处理器
        pipeline.addLast(new IdleStateHandler(0, WRITER_IDLE_SECONDS, 0));

        // SSL处理器
        SslHandler sslHandler = SslContextBuilder.forClient()
                .build()
                .newHandler(ch.alloc(), client.host, client.port);
        // Setting the algorithm to HTTPS makes the handshake check that the server certificate
        // matches client.host; the host and port given to newHandler tell the engine which peer it
        // talks to.
        SSLEngine sslEngine = sslHandler.engine();
        SSLParameters sslParameters = sslEngine.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslEngine.setSSLParameters(sslParameters);
        pipeline.addLast("sslHandler", sslHandler);

        // (PACKET LENGTH) field prepender
        pipeline.addLast(new LengthFieldPrepender(4));

        // (PACKAGE LENGTH) field decoder，避免粘包（一次read读出多个包）
        pipeline.addLast(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0, 4));

        // Protobuf处理器
        pipeline.addLast(new ProtobufDecoder(BridgeFrameWrapper.BridgeFrame.getDefaultInstance()));
        // For example, a 300-byte encoded frame leaves as a 4-byte length of 300 followed by the
        // 300 bytes. The decoder above reads those 4 bytes, strips them, and rejects frames over
        // 10 MiB (10485760 bytes).
        pipeline.addLast(new ProtobufEncoder());

        // 日志处理器
        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));

        // 业务处理器
        pipeline.addLast("clientHandler", new BridgeClientHandler(client));
    }

}
