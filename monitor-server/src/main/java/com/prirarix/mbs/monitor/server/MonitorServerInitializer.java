/*
 * Builds the pipeline for each accepted connection: idle detection, TLS, 4-byte length framing,
 * protobuf encoding of MonitorFrame, debug logging, and then a new MonitorServerHandler. Incoming
 * bytes go through decryption, framing and protobuf decoding before they reach the handler, and
 * frames the handler writes go back through protobuf encoding, the length prefix and encryption.
 */
package com.prirarix.mbs.monitor.server;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.MonitorFrame;
import com.prirarix.mbs.monitor.server.util.SslUtils;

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
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ResourceLeakDetector;

public class MonitorServerInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * Reader idle time in seconds; the handler closes the channel when the event fires.
     */
    private static final int IDLE_TIMEOUT_SECONDS = 25;
    private MonitorServer server;

    public MonitorServerInitializer(MonitorServer monitorServer) {
        this.server = monitorServer;
        //开启内存泄露检测
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        //添加心跳请求处理器
        pipeline.addLast(new IdleStateHandler(IDLE_TIMEOUT_SECONDS,0,0));

        //SSL加密
        SslContext sslContext = SslUtils.getServerSslContext();
        // A new SSL handler is made per channel from the shared context, since an SSL handler
        // holds the state of one connection.
        pipeline.addLast(sslContext.newHandler(ch.alloc()));

        // `lf`: length field
        // `ps`: protobuf size
        // `p`:  protobuf protocol
        pipeline
                // Add a length field (lf) to frame
                .addLast(new LengthFieldPrepender(4))
                // Decode data stream
                .addLast(new LengthFieldBasedFrameDecoder(10485760, 0, 4, 0, 4))
                // Decode (lf,p) to p
                .addLast(new ProtobufDecoder(MonitorFrame.getDefaultInstance()))
                // Encode p
                .addLast(new ProtobufEncoder())
                .addLast(new LoggingHandler(LogLevel.DEBUG))
                // Add channel handler to process business logic
                .addLast("handler", new MonitorServerHandler(server));
    }
}
