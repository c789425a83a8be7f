package com.prirarix.mbs.tunnel.server;

import com.prirarix.mbs.monitor.server.util.SslUtils;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Version;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the cloud tunnel server, which is not in this repo. It listens with TLS on a loopback
 * port; a TunnelClient that sends FORWARD_REQUEST with a token handed out by the bridge stand-in
 * (APPLY_TUNNEL) gets that tunnel's forward port opened on 127.0.0.1, and the bytes of each
 * connection made there are relayed through the tunnel (see TunnelServerHandler).
 */
public class TunnelServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TunnelServer.class);

    /**
     * 隧道协议版本，与 tunnel client 一致："MB" 1.0
     */
    static final Version FRAME_VERSION = Version.newBuilder().setMagicNumber("MB").setMajor(1).setMinor(0).build();

    /**
     * 客户端连接时使用的主机名（证书为 localhost 签发）
     */
    public static final String HOST = "localhost";

    /**
     * 令牌 -> 转发端口，由桥接服务申请隧道时登记，FORWARD_REQUEST 使用后移除
     */
    private final Map<String, Integer> forwardPorts = new ConcurrentHashMap<>();

    private EventLoopGroup group;

    private Channel serverChannel;

    /**
     * 在回环地址上启动
     *
     * @param port 端口，0 表示任选空闲端口
     * @return 实际监听的端口
     */
    public int start(int port) throws Exception {
        group = new NioEventLoopGroup(2);
        ServerBootstrap bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        pipeline.addLast("sslHandler", SslUtils.getServerSslContext().newHandler(ch.alloc()));
                        pipeline.addLast(new LengthFieldPrepender(4));
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0, 4));
                        pipeline.addLast(new ProtobufDecoder(TunnelFrame.getDefaultInstance()));
                        pipeline.addLast(new ProtobufEncoder());
                        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));
                        pipeline.addLast("serverHandler", new TunnelServerHandler(TunnelServer.this));
                    }
                });
        try {
            serverChannel = bootstrap.bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        } catch (Exception e) {
            group.shutdownGracefully();
            throw e;
        }
        LOGGER.info("隧道服务已启动，端口：{}", getPort());
        return getPort();
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    /**
     * 登记隧道令牌及其转发端口
     */
    public void register(String token, int forwardPort) {
        forwardPorts.put(token, forwardPort);
    }

    /**
     * 取出令牌对应的转发端口（一次性），未登记时返回 null
     */
    Integer takeForwardPort(String token) {
        return forwardPorts.remove(token);
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }
}
