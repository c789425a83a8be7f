package com.prirarix.mbs.bridge.server;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.monitor.server.util.SslUtils;
import com.prirarix.mbs.tunnel.server.TunnelServer;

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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the cloud bridge server, which is not in this repo: a plain relay written from the
 * bridge clients' calls. It listens with TLS on a loopback port, hands out agent ids, logs agents
 * and controllers in, applies for tunnels on the tunnel server stand-in, and passes a controller's
 * requests to its agent and the agent's replies back (see BridgeServerHandler). All connections
 * share one event loop thread.
 */
public class BridgeServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeServer.class);

    /**
     * 桥接协议版本，与 bridge client 一致："MB" 1.1
     */
    static final BridgeFrameWrapper.Version FRAME_VERSION = BridgeFrameWrapper.Version.newBuilder()
            .setMagicNumber("MB").setMajor(1).setMinor(1).build();

    /**
     * 隧道服务（替身）
     */
    final TunnelServer tunnelServer;

    /**
     * 在线 agent：agent id -> 当前登录的连接及验证码
     */
    final Map<String, AgentSession> agents = new ConcurrentHashMap<>();

    /**
     * 已登录的 controller 连接
     */
    final Map<Channel, BridgeServerHandler> controllers = new ConcurrentHashMap<>();

    /**
     * 已转发给 agent、待回应的请求：服务端分配的 id -> 请求来源
     */
    final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();

    /**
     * 转发请求的 id
     */
    final AtomicInteger relayId = new AtomicInteger(1);

    private EventLoopGroup group;

    private Channel serverChannel;

    public BridgeServer(TunnelServer tunnelServer) {
        this.tunnelServer = tunnelServer;
    }

    /**
     * 在回环地址上启动
     *
     * @param port 端口，0 表示任选空闲端口
     * @return 实际监听的端口
     */
    public int start(int port) throws Exception {
        group = new NioEventLoopGroup(1);
        ServerBootstrap bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        pipeline.addLast("sslHandler", SslUtils.getServerSslContext().newHandler(ch.alloc()));
                        pipeline.addLast(new LengthFieldPrepender(4));
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0, 4));
                        pipeline.addLast(new ProtobufDecoder(BridgeFrameWrapper.BridgeFrame.getDefaultInstance()));
                        pipeline.addLast(new ProtobufEncoder());
                        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));
                        pipeline.addLast("serverHandler", new BridgeServerHandler(BridgeServer.this));
                    }
                });
        try {
            serverChannel = bootstrap.bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        } catch (Exception e) {
            group.shutdownGracefully();
            throw e;
        }
        LOGGER.info("桥接服务已启动，端口：{}", getPort());
        return getPort();
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /**
     * 由硬件id推出8位agent id（10000000-99999999），同一硬件id总得到同一id
     */
    static String agentIdOf(String hardwareId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(hardwareId.getBytes(StandardCharsets.UTF_8));
            long value = ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE;
            return String.valueOf(10000000 + value % 90000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 在线 agent 的连接及当前验证码
     */
    static class AgentSession {
        final Channel channel;
        volatile String validateCode;

        AgentSession(Channel channel, String validateCode) {
            this.channel = channel;
            this.validateCode = validateCode;
        }
    }

    /**
     * 转发给 agent 的请求：发起的 controller 连接、其原请求 id，以及接收的 agent 连接
     */
    static class PendingRequest {
        final Channel controller;
        final int id;
        final Channel agent;

        PendingRequest(Channel controller, int id, Channel agent) {
            this.controller = controller;
            this.id = id;
            this.agent = agent;
        }
    }
}
