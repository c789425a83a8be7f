/*
 * Holds the connection settings and a Netty bootstrap for one TLS connection to a bridge server,
 * and leaves it to subclasses to decide when to connect. doConnect opens the channel, takes the
 * pipeline's BridgeClientHandler and waits until both report active. doApplyTunnel then sends a
 * request frame through that handler and maps the reply into an ApplyTunnelOutput, so connect must
 * finish before any request is made. The event loop group and the request id counter are static
 * and shared by every client in the JVM.
 */
package com.prirarix.mbs.bridge.client;

import com.prirarix.mbs.bridge.client.event.AgentListener;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.client.service.TunnelClientService;
import com.prirarix.mbs.bridge.client.util.ClientConstants;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.util.ExceptionUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 隧道客户端，提供最基本功能，如连接、申请隧道
 */
public abstract class BaseBridgeClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseBridgeClient.class);

    /**
     * 事件循环组
     * <p>
     * 4线程
     */
    private static EventLoopGroup eventLoopGroup = new NioEventLoopGroup(4);

    /**
     * 默认操作超时时间(单位：毫秒)
     */
    protected static final Integer REQUEST_TIMEOUT = 5000;

    /**
     * 请求id
     */
    protected static final AtomicInteger ID = new AtomicInteger(1);

    /**
     * 客户端处理器
     */
    protected BridgeClientHandler clientHandler;

    /**
     * agent 事件监听器
     */
    protected AgentListener agentListener;

    /**
     * controller 事件监听器
     */
    protected ControllerListener controllerListener;

    /**
     * 隧道业务服务
     */
    protected TunnelClientService tunnelClientService;

    /**
     * bootstrap
     */
    private Bootstrap bootstrap;

    /**
     * server主机
     */
    protected String host;

    /**
     * server端口
     */
    protected int port;

    /**
     * 用户名
     */
    protected String username;

    /**
     * 密码
     */
    protected String password;

    /**
     * 连接通道
     */
    private Channel channel;

    /**
     * 构造方法，初始化必要组件
     *
     * @param host     主机名
     * @param port     端口号
     * @param username 用户名
     * @param password 密码
     */
    public BaseBridgeClient(String host,
                            int port,
                            String username,
                            String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;

        bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class);
        bootstrap.handler(new BridgeClientInitializer(this));

        // 1000000 ms, that is 1000 seconds, before a connect attempt fails; syncUninterruptibly in
        // doConnect waits on that attempt.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000000);

        // This sets the leak detection level for the whole process, not only for this client, and
        // it is set again each time a client is built.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    }

    /**
     * 连接
     *
     * @throws IOException
     */
    public abstract void connect() throws IOException;

    /**
     * 断开连接
     */
    public void disconnect() {
        // Does nothing until doConnect has set the channel; for a TCP channel Netty treats
        // disconnect as close, which ends in the handler's channelInactive.
        if (channel != null) {
            channel.disconnect();
        }
    }

    /**
     * 执行连接
     *
     * @throws IOException
     */
    protected void doConnect() throws IOException {
        try {
            // Blocks until the TCP connect ends; a failed connect throws here and is wrapped below
            // as an IOException.
            channel = bootstrap.connect(host, port).syncUninterruptibly().channel();
            // The name must match the one given in BridgeClientInitializer; otherwise get returns
            // null, and the polling loop fails with an exception that becomes an IOException.
            clientHandler = (BridgeClientHandler) channel.pipeline().get("clientHandler");

            // 等待直到初始化完成
            while (true) {
                // The channel can be connected before the handler's channelActive has run, so this
                // polls every 10 ms. The loop ends once both report active, or fails once the
                // channel is closed.
                Thread.sleep(10);
                if (channel.isActive() && clientHandler.isActive()) {
                    break;
                }
                if (!channel.isOpen()) {
                    throw new IOException("channel closed before active");
                }
            }
        } catch (Exception e) {
            throw new IOException("fail to connect", e);
        }
    }

    /**
     * 执行申请隧道
     *
     * @param protocol 协议
     * @return 申请结果
     * @throws IOException
     */
    protected ApplyTunnelOutput doApplyTunnel(ProtocolEnum protocol)
            throws IOException {
        // The enum is converted by name, so ProtocolEnum and the wire Protocol must share constant
        // names; an unmatched name makes valueOf throw IllegalArgumentException.
        BridgeFrameWrapper.ApplyTunnelRequestBody body =
                BridgeFrameWrapper.ApplyTunnelRequestBody.newBuilder()
                        .setProtocol(BridgeFrameWrapper.Protocol.valueOf(protocol.name()))
                        .build();

        BridgeFrameWrapper.BridgeFrame frame =
                BridgeFrameWrapper.BridgeFrame.newBuilder()
                        .setVersion(ClientConstants.FRAME_VERSION)
                        .setCommand(BridgeFrameWrapper.Command.APPLY_TUNNEL_REQUEST)
                        .setId(ID.getAndIncrement())
                        .setApplyTunnelRequestBody(body)
                        .build();

        // Blocks for up to REQUEST_TIMEOUT (5000 ms); res is null when no reply with this frame's
        // id arrived in time.
        BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame, REQUEST_TIMEOUT);

        // 如果异常则抛出异常
        ExceptionUtils.checkRpcException(res);

        BridgeFrameWrapper.ApplyTunnelResponseBody applyTunnelResponseBody = res.getApplyTunnelResponseBody();

        ApplyTunnelOutput output = new ApplyTunnelOutput();
        output.setTunnelId(applyTunnelResponseBody.getTunnelId());
        output.setTunnelServerHost(applyTunnelResponseBody.getTunnelServerHost());
        output.setTunnelServerPort(applyTunnelResponseBody.getTunnelServerPort());
        output.setTunnelServerToken(applyTunnelResponseBody.getTunnelServerToken());
        output.setForwardPort(applyTunnelResponseBody.getForwardPort());
        // The protocol is taken from the request just sent, not from the reply.
        output.setProtocol(ProtocolEnum.valueOf(body.getProtocol().name()));
        return output;
    }

}
