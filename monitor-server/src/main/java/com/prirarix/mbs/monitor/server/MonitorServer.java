/*
 * Runs a TLS-protected monitor endpoint that accepts client connections and lets callers make
 * remote calls to a logged-in client by username. start builds the server on one boss thread and
 * two worker threads, and gives each connection its own MonitorServerHandler through
 * MonitorServerInitializer. Those handlers read this object's password, call handler, version
 * handler and listener sets, and record logins in serverHandlerMap. call looks up the handler
 * registered under a username and blocks on it for the client's reply, so start must have run and
 * that client must have logged in first.
 */
package com.prirarix.mbs.monitor.server;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.CallRequestBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Command;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.MonitorFrame;
import com.prirarix.mbs.monitor.core.misc.CallHandler;
import com.prirarix.mbs.monitor.core.misc.VersionExceptionHandler;
import com.prirarix.mbs.monitor.core.util.ExceptionUtils;
import com.prirarix.mbs.monitor.server.event.CliReceivedEventListener;
import com.prirarix.mbs.monitor.server.event.WebReceivedEventListener;
import com.prirarix.mbs.monitor.server.util.ServerConstants;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitorServer {
    /**
     * Static, so request ids are unique across every MonitorServer in the JVM; getAndIncrement
     * hands out 1, 2, 3 and so on, and handlers match replies to requests by these ids.
     */
    private static final AtomicInteger requestIdGenerator = new AtomicInteger(1);

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel channel;
    private int port;
    private ServerBootstrap bootstrap;

    protected CallHandler callHandler;
    protected VersionExceptionHandler versionExceptionHandler;
    protected Set<CliReceivedEventListener> cliReceivedEventListeners = new HashSet<>();
    protected Set<WebReceivedEventListener> webReceivedEventListeners = new HashSet<>();
    // username, handler
    protected Map<String, MonitorServerHandler> serverHandlerMap = new ConcurrentHashMap<>();

    /**
     * Compared with the password in each login request; a handler accepts a login only when the
     * two are equal.
     */
    protected String password;

    public MonitorServer(int port, String password) {
        this.port = port;
        this.password = password;
    }

    public void start() throws Exception {
        bootstrap = new ServerBootstrap();
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(2);

        bootstrap
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new MonitorServerInitializer(this));

        // sync blocks until the port is bound, so a bind failure is thrown from start rather than
        // lost on an event loop thread.
        channel = bootstrap.bind(port).sync().channel();
        // Once the listening channel closes for any reason, both thread groups are released, so
        // closing the channel is enough to shut the server down.
        channel.closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            }
        });
        //开启内存泄露检测
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    }

    /**
     * Shutting down the groups also closes the bound channel. Before start the groups are null,
     * and the resulting NullPointerException is swallowed by the catch.
     */
    public void stop() {
        try {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        } catch (Exception e) {
            //ignore
        }
    }

    public void activateWeb(String username, String host, String port) {
        // 空实现
    }

    public void deactivateWeb(String username, String host, String port) {
        // 空实现
    }

    public void addCliReceivedEventListener(CliReceivedEventListener listener) {
        cliReceivedEventListeners.add(listener);
    }

    public void setCallHandler(CallHandler callHandler) {
        this.callHandler = callHandler;
    }

    public void setVersionExceptionHandler(VersionExceptionHandler versionExceptionHandler) {
        this.versionExceptionHandler = versionExceptionHandler;
    }

    public void removeCliReceivedEventListener(CliReceivedEventListener listener) {
        cliReceivedEventListeners.remove(listener);
    }

    public void addWebReceivedEventListener(WebReceivedEventListener listener) {
        webReceivedEventListeners.add(listener);
    }

    public void removeWebReceivedEventListener(WebReceivedEventListener listener) {
        webReceivedEventListeners.remove(listener);
    }

    public String call(String username, String method, String params) throws IOException {
        if (method == null) {
            throw new IOException("方法名不能为空");
        }

        // Protobuf builder setters reject null, so a missing parameter string is sent as an empty
        // one.
        if (params == null) {
            params = "";
        }

        CallRequestBody body = CallRequestBody.newBuilder()
                .setMethod(method)
                .setParams(params)
                .build();

        // The id is taken before the username is checked, so a failed lookup still uses up one id.
        MonitorFrame frame = MonitorFrame.newBuilder()
                .setVersion(ServerConstants.FRAME_VERSION)
                .setCommand(Command.CALL_REQUEST)
                .setId(requestIdGenerator.getAndIncrement())
                .setCallRequestBody(body)
                .build();
        // An entry exists only after that user's handler accepted a login and until its channel
        // closes.
        MonitorServerHandler handler = serverHandlerMap.get(username);
        if (handler == null) {
            throw new IOException("用户未登录");
        }
        // Blocks the calling thread for up to 3 seconds; the frame comes back from the handler
        // that matched the reply id.
        MonitorFrame responseFrame = handler.sendRequest(frame);
        ExceptionUtils.checkRpcException(responseFrame);
        return responseFrame.getCallResponseBody().getResult();
    }
}
