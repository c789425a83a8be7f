package com.prirarix.mbs.tunnel.client;

import com.prirarix.mbs.tunnel.client.util.ClientConstants;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Command;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.ForwardRequestBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.StopForwardRequestBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;
import com.prirarix.mbs.tunnel.core.util.ExceptionUtils;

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
 * 类名称: TunnelClient <br>
 * 类描述: 代理客户端 <br>
 */
public class TunnelClient {
    private static final Logger logger = LoggerFactory.getLogger(TunnelClient.class);
    /**
     * Static, so request ids are unique across every TunnelClient in the JVM, starting at 1.
     * Responses are matched back to their requests by this id.
     */
    private static final AtomicInteger requestIdGenerator = new AtomicInteger(1); // 请求id计数器，从1开始

    /**
     * Shared by all clients: four I/O threads serve every tunnel connection.
     */
    private static EventLoopGroup eventLoopGroup = new NioEventLoopGroup(4);

    private Bootstrap bootstrap;
    private String host;
    private int port;
    private String token;
    private boolean forwarded = false;

    private Channel channel;
    protected TunnelClientHandler clientHandler;

    /**
     * @param host host
     * @param port port
     * @param token token
     */
    public TunnelClient(String host, int port, String token) {
        this.host = host;
        this.port = port;
        this.token = token;

        this.bootstrap = new Bootstrap();
        this.bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class);
        this.bootstrap.handler(new TunnelClientInitializer(host, port));
        // 1000000 ms is about 16.7 minutes before a tunnel connect attempt gives up.
        this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000000);

        // The leak detection level is global to the JVM and is set again by every constructor.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    }

    /**
     * Connect must come first, because forward uses the channel and handler that connect sets up.
     * A failure in either step closes the channel and surfaces as an IOException.
     */
    public void openTunnel(String localHost, int localPort) throws IOException {
        try {
            connect();
            forward(localHost, localPort, token);
        } catch (Exception e) {
            if (channel != null) {
                channel.close();
            }
            throw new IOException("fail to open tunnel", e);
        }
    }

    public void closeTunnel() {
        try {
            // The stop request is sent before the channel closes, since it needs the open tunnel
            // to reach the server. The channel closes even when the request fails.
            stopForwarding();
        } catch (Exception e) {
            logger.error("fail to close tunnel", e);
        } finally {
            channel.close();
        }
    }

    /**
     * @param localHost localHost
     * @param localPort localPort
     * @param token token
     * @throws IOException IOException
     */
    public void forward(String localHost, int localPort, String token) throws IOException {
        if (forwarded) {
            throw new IllegalStateException("已经转发过了。一个tunnelClient仅能转发一次。");
        }
        // Set before the request so that data frames arriving right after the server accepts can
        // already open local connections.
        clientHandler.setLocalHostAndPort(localHost, localPort);

        ForwardRequestBody bodyReq = ForwardRequestBody.newBuilder().setToken(token).build();
        TunnelFrame rpcFrame = TunnelFrame.newBuilder().setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(Command.FORWARD_REQUEST).setId(requestIdGenerator.getAndIncrement())
                .setForwardRequestBody(bodyReq).build();
        ExceptionUtils.checkRpcException(clientHandler.sendRequest(rpcFrame));
        // Set only after the response check returns. If the check throws, this client may try to
        // forward again.
        forwarded = true;
    }

    private void connect() throws IOException {
        try {
            channel = bootstrap.connect(host, port).syncUninterruptibly().channel();
            clientHandler = (TunnelClientHandler) channel.pipeline().get("clientHandler");
            // The handler stores its context in channelActive, which can run after connect
            // returns. sendRequest needs that context, so this polls every 50 ms until both the
            // channel and the handler report active, and fails once the channel has closed.
            while (true) {
                Thread.sleep(50);
                if (!channel.isOpen()) {
                    throw new IOException("channel closed");
                }
                if (channel.isActive() && clientHandler.isActive()) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new IOException("fail to connect", e);
        }
    }

    private void stopForwarding() throws IOException {
        // This is null until the first data or channel-closed frame arrives.
        if (clientHandler.connector != null) {
            clientHandler.connector.dispose();
        }

        StopForwardRequestBody bodyReq = StopForwardRequestBody.newBuilder().build();
        TunnelFrame rpcFrame = TunnelFrame.newBuilder().setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(Command.STOP_FORWARD_REQUEST).setId(requestIdGenerator.getAndIncrement())
                .setStopForwardRequestBody(bodyReq).build();
        ExceptionUtils.checkRpcException(clientHandler.sendRequest(rpcFrame));
    }

}
