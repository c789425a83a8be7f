/*
 * Handles one client connection: it checks the protocol version of each incoming frame, then sends
 * it to login, upload, ping, call or reply handling. Login compares the password with the
 * server's, marks this connection as logged in and registers it in the server's username map,
 * which is how MonitorServer.call finds it. Outgoing requests from sendRequest wait on a promise
 * kept in static maps keyed by request id, and handleResponse completes that promise when a reply
 * with the same id arrives. Uploads and calls are refused until login succeeds, and the handler
 * deregisters itself when the channel closes.
 */
package com.prirarix.mbs.monitor.server;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.CallRequestBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.CallResponseBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.CliUploadRequestBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.CliUploadResponseBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Command;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.LoginRequestBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.LoginResponseBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.MonitorFrame;
import com.prirarix.mbs.monitor.core.misc.VersionExceptionHandler;
import com.prirarix.mbs.monitor.core.util.GzipUtils;
import com.prirarix.mbs.monitor.server.event.CliReceivedEvent;
import com.prirarix.mbs.monitor.server.event.CliReceivedEventListener;
import com.prirarix.mbs.monitor.server.util.ServerConstants;
import com.prirarix.mbs.monitor.server.util.ServerFrameUtils;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServerHandler extends SimpleChannelInboundHandler<MonitorFrame> {
    private static final Logger logger = LoggerFactory.getLogger(MonitorServerHandler.class);
    /**
     * Set in channelActive and used by sendRequest to write and to create promises, so sendRequest
     * depends on the channel having become active.
     */
    private ChannelHandlerContext channelContext;
    private MonitorServer server;

    /**
     * Per-connection state, since each channel gets a new handler instance; it stays false until a
     * login with the right password.
     */
    private boolean loggedIn;
    private String username;
    /**
     * Shared by every connection, so the ids must be unique across all of them, which the static
     * id generator in MonitorServer provides.
     */
    private static final Map<Integer, ChannelPromise> pendingPromises = new ConcurrentHashMap<>();
    private static final Map<Integer, MonitorFrame> pendingResponses = new ConcurrentHashMap<>();

    public MonitorServerHandler(MonitorServer monitorServer) {
        this.server = monitorServer;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channelContext = ctx;
        logger.info("链路建立, channelId: " + ctx.channel().id().toString());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MonitorFrame frame) throws Exception {
        Command command = frame.getCommand();
        // The version is checked before any command, so a mismatched client cannot even log in;
        // the error reply is written and then the channel is closed.
        if (!checkVersion(frame)) {
            rejectVersion(ctx, frame);
            return;
        }

        switch (command) {
            case LOGIN_REQUEST:
                handleLogin(ctx, frame);
                break;
            case CLI_UPLOAD_REQUEST:
                handleCliUpload(ctx, frame);
                break;
            case PING:
                handlePing(ctx, frame);
                break;
            case CALL_REQUEST:
                handleCall(ctx, frame);
                break;
            case ERROR_RESPONSE:
            case OK_RESPONSE:
                handleResponse(ctx, frame);
                break;
            default:
                logger.warn("无法处理此命令:" + command);
                break;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("链路异常关闭,  ", cause);
        ctx.close();
    }

    /**
     * 不管是client的连接异常了, 还是自己关闭, 这个通道关闭了就会被回调
     *
     * @param ctx
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        logger.info("链路关闭, channelId: " + ctx.channel().id().toString());
        if (loggedIn) {
            // The two-argument remove deletes the entry only if it still maps to this handler, so
            // when the same username has since logged in on another connection, that newer entry
            // stays.
            server.serverHandlerMap.remove(username, this);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx,
                                   Object evt) {
        if (!(evt instanceof IdleStateEvent)) {
            return;
        }

        // The initializer sets a 25-second reader idle time, so a client that sends nothing, not
        // even a ping, for that long is disconnected, and channelInactive then removes its
        // registration.
        if (((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            logger.warn("keep-alive: read timeout, close channel");
            ctx.close();
        }
    }

    /**
     * Runs on the caller's thread, not the event loop, because it blocks while the event loop
     * delivers the reply to handleResponse.
     */
    public MonitorFrame sendRequest(MonitorFrame frame) {
        int id = frame.getId();

        // 先登记再发送，回应来得再快也能找到对应的promise
        ChannelPromise promise = channelContext.channel().newPromise();

        pendingPromises.put(id, promise);

        channelContext.writeAndFlush(frame);
        // Returns after 3000 ms even if no reply came, and then the get below yields null.
        promise.awaitUninterruptibly(3000);
        MonitorFrame responseFrame = pendingResponses.get(id);
        // Both entries are removed whether or not a reply arrived, so a reply that comes later
        // finds no promise and is dropped by handleResponse.
        pendingPromises.remove(id);
        pendingResponses.remove(id);
        return responseFrame;
    }

    private void handleLogin(ChannelHandlerContext ctx, MonitorFrame frame) {
        int id = frame.getId();
        LoginRequestBody request = frame.getLoginRequestBody();

        // Objects.equals also treats two nulls as equal.
        if (!Objects.equals(server.password, request.getPassword())) {
            logger.error("Login失败,账号:{}",
                    request.getUsername());
            // The close is chained to the write so the error frame is sent before the connection
            // drops.
            ctx.writeAndFlush(ServerFrameUtils.createErrorResponse(id, "密码错误"))
                    .addListener(future -> ctx.close());
            return;
        }
        loggedIn = true;
        username = request.getUsername();

        // Replaces any handler already registered under this username, so calls for that user go
        // to the newest connection.
        server.serverHandlerMap.put(request.getUsername(), this);
        String sessionId = UUID.randomUUID().toString();
        LoginResponseBody body = LoginResponseBody.newBuilder()
                .setSessionId(sessionId)
                .build();
        ctx.writeAndFlush(MonitorFrame.newBuilder()
                .setVersion(ServerConstants.FRAME_VERSION)
                .setCommand(Command.OK_RESPONSE)
                .setId(id)
                .setLoginResponseBody(body)
                .build());
    }

    private void handleCliUpload(ChannelHandlerContext ctx, MonitorFrame frame) {
        int id = frame.getId();
        if (!loggedIn) {
            logger.warn("未登录, 拒绝cli上传, channelId: " + ctx.channel().id().toString());
            ctx.writeAndFlush(ServerFrameUtils.createErrorResponse(id, "用户未登录"));
            return;
        }
        CliUploadRequestBody request = frame.getCliUploadRequestBody();
        try {
            // The upload data is gzip-compressed on the wire and is decoded as UTF-8 text after
            // unzipping.
            byte[] unzipData = GzipUtils.unzip(request.getData().toByteArray());
            String rawData = new String(unzipData, StandardCharsets.UTF_8);
            CliReceivedEvent event = new CliReceivedEvent(this);
            event.setUsername(request.getUsername());
            event.setProtocol(request.getProtocol());
            event.setHost(request.getHost());
            event.setPort(request.getPort());
            event.setData(rawData);
            event.setTunnelId(request.getTunnelId());

            // Listeners run one by one on this connection's event loop thread; if one throws, the
            // rest are skipped and the client gets an error reply instead of OK.
            for (CliReceivedEventListener listener : server.cliReceivedEventListeners) {
                listener.handle(event);
            }
            CliUploadResponseBody body = CliUploadResponseBody.newBuilder().build();

            ctx.writeAndFlush(MonitorFrame.newBuilder()
                    .setVersion(ServerConstants.FRAME_VERSION)
                    .setCommand(Command.OK_RESPONSE)
                    .setId(id)
                    .setCliUploadResponseBody(body)
                    .build());
        } catch (Exception e) {
            logger.error("cli上传失败", e);
            ctx.writeAndFlush(ServerFrameUtils.createErrorResponse(frame.getId(), "cli上传失败" + e.getMessage()));
        }
    }

    private void handlePing(ChannelHandlerContext ctx, MonitorFrame frame) {
        // The pong carries no id, only the version and command; a ping also counts as a read,
        // which resets the idle timer.
        ctx.writeAndFlush(MonitorFrame.newBuilder()
                .setVersion(ServerConstants.FRAME_VERSION)
                .setCommand(Command.PONG)
                .build());
    }

    private void handleCall(ChannelHandlerContext ctx, MonitorFrame frame) {
        int id = frame.getId();
        if (!loggedIn) {
            logger.warn("未登录, 拒绝call请求, channelId: " + ctx.channel().id().toString());
            ctx.writeAndFlush(ServerFrameUtils.createErrorResponse(id, "用户未登录"));
            return;
        }
        CallRequestBody request = frame.getCallRequestBody();
        try {
            // Throwing here sends the client the usual error reply instead of failing on a null
            // call handler.
            if (server.callHandler == null) {
                throw new IllegalStateException("无callHandler");
            }

            String method = request.getMethod();
            String params = request.getParams();

            String result = server.callHandler.handleCall(method, params);
            // Protobuf setters reject null, so a null result is sent as an empty string.
            if (result == null) {
                result = "";
            }
            CallResponseBody body = CallResponseBody.newBuilder()
                    .setResult(result)
                    .build();

            ctx.writeAndFlush(MonitorFrame.newBuilder()
                    .setVersion(ServerConstants.FRAME_VERSION)
                    .setCommand(Command.OK_RESPONSE)
                    .setId(id)
                    .setCallResponseBody(body)
                    .build());
        } catch (Exception e) {
            logger.error("handleCall失败", e);
            ctx.writeAndFlush(ServerFrameUtils.createErrorResponse(frame.getId(), "handleCall失败" + e.getMessage()));
        }
    }

    private void rejectVersion(ChannelHandlerContext ctx, MonitorFrame frame) {
        // A version mismatch always ends the connection once the error frame has been written.
        ctx.writeAndFlush(ServerFrameUtils.createErrorResponse(frame.getId(), "协议版本不一致"))
                .addListener(ChannelFutureListener.CLOSE);
    }

    private boolean checkVersion(MonitorFrame frame) {
        if (server.versionExceptionHandler != null) {
            // Folds major and minor into one number to compare them: version 1.2 gives 1002 and
            // 1.10 gives 1010, so a server at 1.2 facing a client at 1.10 reports
            // SERVER_LESS_THAN_CLIENT.
            int serverVersion = ServerConstants.FRAME_VERSION.getMajor() * 1000 + ServerConstants.FRAME_VERSION.getMinor();
            int clientVersion = frame.getVersion().getMajor() * 1000 + frame.getVersion().getMinor();
            if (serverVersion > clientVersion) {
                server.versionExceptionHandler.handle(VersionExceptionHandler.Type.SERVER_GREATER_THAN_CLIENT);
            } else if (serverVersion < clientVersion) {
                server.versionExceptionHandler.handle(VersionExceptionHandler.Type.SERVER_LESS_THAN_CLIENT);
            } else {
                //协议版本一致
            }
        }

        // The version handler is only told about the mismatch; whether the frame is accepted
        // depends solely on exact equality with the server's version.
        if (ServerConstants.FRAME_VERSION.equals(frame.getVersion())) {
            return true;
        }
        logger.error("协议版本不一致, server:{}, client:{}", ServerConstants.FRAME_VERSION, frame.getVersion());
        return false;
    }

    private void handleResponse(ChannelHandlerContext context, MonitorFrame frame) {
        // Replies on a connection that has not logged in are ignored, so they never complete a
        // pending request.
        if (!loggedIn) {
            return;
        }
        int id = frame.getId();
        ChannelPromise promise = pendingPromises.get(id);
        // 请求已超时或未知的响应
        if (promise == null) {
            return;
        }
        // The response is stored before the promise completes, so the thread woken in sendRequest
        // finds it when it reads pendingResponses.
        pendingResponses.put(id, frame);
        promise.setSuccess();
    }
}
