/*
 * Connects to a monitoring server over a TLS channel carrying length-prefixed protobuf frames, and
 * offers blocking request methods on top of it. The constructor only prepares a Netty bootstrap,
 * and MonitorClientInitializer builds its pipeline. connect opens the channel, waits for the
 * pipeline's MonitorClientHandler to become active, then logs in. cliUpload, call and login each
 * wrap a body in a MonitorFrame with a fresh id and pass it to the handler's sendRequest, which
 * blocks for the matching response. The handler reads callHandler and clientListeners back from
 * this object to answer server calls and to report disconnection.
 */
package com.prirarix.mbs.monitor.client;

import com.google.protobuf.ByteString;
import com.prirarix.mbs.monitor.client.event.ClientListener;
import com.prirarix.mbs.monitor.client.util.ClientConstants;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.mbs.monitor.core.misc.CallHandler;
import com.prirarix.mbs.monitor.core.util.ExceptionUtils;
import com.prirarix.mbs.monitor.core.util.GzipUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorClient {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorClient.class);
    /**
     * Static, so ids stay unique across every client in the process; this matters because the
     * handler's pending-response maps are also static and keyed by id alone.
     */
    private static final AtomicInteger requestIdGenerator = new AtomicInteger(1);

    private Map<String, Boolean> featureFlags = new HashMap<>();
    private Bootstrap bootstrap;
    private String host;
    private int port;
    private String username;
    private String password;
    private Channel channel;
    private MonitorClientHandler handler;
    /**
     * Answers CALL_REQUEST frames pushed by the server; while it is null, the handler replies to
     * each such frame with an error response.
     */
    protected CallHandler callHandler;
    /**
     * A concurrent set, because the event loop iterates it when the channel closes while other
     * threads may add or remove listeners.
     */
    protected Set<ClientListener> clientListeners = ConcurrentHashMap.newKeySet();

    /**
     * No socket is opened here. The group of two event loop threads belongs to this client, and
     * disconnect or a failed connect shuts it down.
     */
    public MonitorClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        NioEventLoopGroup group = new NioEventLoopGroup( 2);
        bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class);
        bootstrap.handler(new MonitorClientInitializer(this));
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000000);
        // setLevel is static, so this leak-detection level applies to every Netty buffer in the
        // JVM, not just this client's.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    }

    public void connect() throws IOException  {
        try {
            // syncUninterruptibly rethrows a failed connect, which lands in the catch below.
            channel = bootstrap.connect(host, port).syncUninterruptibly().channel();
            // Fetched by the name MonitorClientInitializer gives it; the cast relies on that
            // handler being in the pipeline.
            handler = (MonitorClientHandler) channel.pipeline().get("clientHandler");

            // sendRequest writes through the context saved in channelActive, so login must wait
            // until the handler has seen channelActive. Polls every 50 ms, and fails once the
            // channel has closed.
            do {
                Thread.sleep(50);
                if (!channel.isOpen()) {
                    throw new IOException("连接已关闭");
                }
            } while (!channel.isActive() || !handler.isActive());

            // The credentials go out as the first request, and a failure reported by
            // checkRpcException ends up in the catch below like any connect error.
            login(username, password);
        } catch (Exception e) {
            // Any failure in connect, the wait or login shuts the event loop group down and
            // surfaces as one IOException that wraps the cause.
            bootstrap.config().group().shutdownGracefully();
            throw new IOException("连接失败", e);
        }
    }

    public void disconnect() {
        // Assumes connect has set channel; for a socket channel, Netty's disconnect closes it,
        // which fires channelInactive and so notifies the listeners.
        channel.disconnect();
        bootstrap.config().group().shutdownGracefully();
    }

    public void cliUpload(CliUploadInput input) throws IOException {
        // The text is UTF-8 encoded and then gzip-compressed, so the data field carries gzip bytes
        // rather than the text itself.
        byte[] compressed = GzipUtils.zip(input.getData().getBytes(StandardCharsets.UTF_8));
        MonitorFrameWrapper.CliUploadRequestBody body = MonitorFrameWrapper.CliUploadRequestBody.newBuilder()
                .setUsername(input.getUsername())
                .setProtocol(input.getProtocol())
                .setHost(input.getHost())
                .setPort(input.getPort())
                .setData(ByteString.copyFrom(compressed))
                .setTunnelId(input.getTunnelId())
                .build();
        MonitorFrameWrapper.MonitorFrame frame = MonitorFrameWrapper.MonitorFrame.newBuilder()
                .setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(MonitorFrameWrapper.Command.CLI_UPLOAD_REQUEST)
                .setId(requestIdGenerator.getAndIncrement())
                .setCliUploadRequestBody(body)
                .build();
        // The frame is built, and an id taken, before this check, so a call made before connect
        // still uses up an id.
        if(handler == null) {
            throw new IOException("请先连接");
        }
        // Only the check is made on the response; its body is discarded.
        ExceptionUtils.checkRpcException(handler.sendRequest(frame));
    }

    public String call(String method, String params) throws IOException {
        if(method == null) {
            throw new IOException("方法名不能为空");
        }
        if(params == null) {
            // Protobuf setters reject null, so missing params are sent as an empty string.
            params = "";
        }

        MonitorFrameWrapper.CallRequestBody body = MonitorFrameWrapper.CallRequestBody.newBuilder()
                .setMethod(method)
                .setParams(params)
                .build();
        MonitorFrameWrapper.MonitorFrame frame = MonitorFrameWrapper.MonitorFrame.newBuilder()
                .setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(MonitorFrameWrapper.Command.CALL_REQUEST)
                .setId(requestIdGenerator.getAndIncrement())
                .setCallRequestBody(body)
                .build();

        if(handler == null) {
            throw new IOException("请先连接");
        }
        // sendRequest gives null when no response arrives within the handler's timeout; the frame
        // is checked before its call body is read.
        MonitorFrameWrapper.MonitorFrame responseFrame = handler.sendRequest(frame);
        ExceptionUtils.checkRpcException(responseFrame);
        return responseFrame.getCallResponseBody().getResult();
    }

    /**
     * The set ignores duplicate listeners and gives no notification order. Listeners are called
     * on the event loop thread when the channel closes.
     */
    public void addClientListener(ClientListener listener) {
        clientListeners.add(listener);
    }

    public void removeClientListener(ClientListener listener) {
        clientListeners.remove(listener);
    }

    /**
     * The handler reads this field on each incoming call, so a replacement applies to later server
     * calls even after connect.
     */
    public void setCallHandler(CallHandler callHandler) {
        this.callHandler = callHandler;
    }

    /**
     * Called by connect once per connection, only after the handler has become active, because
     * sendRequest needs its saved context.
     */
    private void login(String username, String password) throws IOException {
        MonitorFrameWrapper.LoginRequestBody body = MonitorFrameWrapper.LoginRequestBody.newBuilder()
                .setUsername(username)
                .setPassword(password)
                .build();
        MonitorFrameWrapper.MonitorFrame frame = MonitorFrameWrapper.MonitorFrame.newBuilder()
                .setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(MonitorFrameWrapper.Command.LOGIN_REQUEST)
                .setId(requestIdGenerator.getAndIncrement())
                .setLoginRequestBody(body)
                .build();
        ExceptionUtils.checkRpcException(handler.sendRequest(frame));
    }
}
