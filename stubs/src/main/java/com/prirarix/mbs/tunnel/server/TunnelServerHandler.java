package com.prirarix.mbs.tunnel.server;

import com.google.protobuf.ByteString;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.ChannelClosedBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Command;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.ErrorResponseBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TransferDataBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the tunnel server stand-in (the cloud tunnel server is not in this repo): handles one
 * tunnel connection. The forward port and the connections accepted on it run on this connection's
 * event loop, so the state here needs no locking.
 */
public class TunnelServerHandler extends SimpleChannelInboundHandler<TunnelFrame> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TunnelServerHandler.class);

    private final TunnelServer server;

    private Channel tunnelChannel;

    /**
     * 转发端口的监听通道
     */
    private Channel forwardChannel;

    /**
     * acceptor channel id -> 转发端口上接入的连接
     */
    private final Map<String, Channel> acceptedChannels = new HashMap<>();

    public TunnelServerHandler(TunnelServer server) {
        this.server = server;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        tunnelChannel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TunnelFrame frame) throws Exception {
        if (!TunnelServer.FRAME_VERSION.equals(frame.getVersion())) {
            ctx.writeAndFlush(error(frame.getId(), "协议版本不一致"));
            return;
        }
        switch (frame.getCommand()) {
            case PING:
                ctx.writeAndFlush(frame(Command.PONG, frame.getId()).build());
                break;
            case FORWARD_REQUEST:
                handleForward(ctx, frame);
                break;
            case STOP_FORWARD_REQUEST:
                closeForward();
                ctx.writeAndFlush(frame(Command.OK_RESPONSE, frame.getId()).build());
                break;
            case TRANSFER_DATA:
                Channel target = acceptedChannels.get(frame.getTransferDataBody().getAcceptorChannelId());
                if (target != null && !frame.getTransferDataBody().getData().isEmpty()) {
                    target.writeAndFlush(Unpooled.wrappedBuffer(frame.getTransferDataBody().getData().toByteArray()));
                }
                break;
            case CHANNEL_CLOSED:
                Channel closed = acceptedChannels.remove(frame.getChannelClosedBody().getChannelId());
                if (closed != null) {
                    // 先写完已排队的数据再关闭
                    closed.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
                break;
            default:
                ctx.writeAndFlush(error(frame.getId(), "不支持的命令：" + frame.getCommand()));
                break;
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("隧道连接断开：{}", ctx.channel().remoteAddress());
        closeForward();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.warn("隧道连接异常：{}", cause.getMessage());
        ctx.close();
    }

    /**
     * 按令牌打开转发端口
     */
    private void handleForward(ChannelHandlerContext ctx, TunnelFrame frame) {
        int id = frame.getId();
        if (forwardChannel != null) {
            ctx.writeAndFlush(error(id, "已经转发过了"));
            return;
        }
        Integer forwardPort = server.takeForwardPort(frame.getForwardRequestBody().getToken());
        if (forwardPort == null) {
            ctx.writeAndFlush(error(id, "无效的令牌"));
            return;
        }
        new ServerBootstrap().group(ctx.channel().eventLoop()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ForwardHandler());
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), forwardPort).addListener((ChannelFutureListener) future -> {
                    if (!future.isSuccess()) {
                        LOGGER.warn("打开转发端口{}失败：{}", forwardPort, future.cause().getMessage());
                        ctx.writeAndFlush(error(id, "打开转发端口失败：" + forwardPort));
                        return;
                    }
                    forwardChannel = future.channel();
                    LOGGER.info("转发端口已打开：{}", forwardPort);
                    if (!tunnelChannel.isActive()) {
                        closeForward();
                        return;
                    }
                    ctx.writeAndFlush(frame(Command.OK_RESPONSE, id).build());
                });
    }

    /**
     * 关闭转发端口及其上的连接（不再发送 CHANNEL_CLOSED）
     */
    private void closeForward() {
        if (forwardChannel != null) {
            LOGGER.info("关闭转发端口：{}", forwardChannel.localAddress());
            forwardChannel.close();
            forwardChannel = null;
        }
        for (Channel channel : new ArrayList<>(acceptedChannels.values())) {
            channel.close();
        }
        acceptedChannels.clear();
    }

    private void sendTransferData(String acceptorChannelId, ByteString data) {
        tunnelChannel.writeAndFlush(frame(Command.TRANSFER_DATA, 0).setTransferDataBody(TransferDataBody.newBuilder()
                .setAcceptorChannelId(acceptorChannelId).setData(data)).build());
    }

    private static TunnelFrame.Builder frame(Command command, int id) {
        return TunnelFrame.newBuilder().setVersion(TunnelServer.FRAME_VERSION).setCommand(command).setId(id);
    }

    private static TunnelFrame error(int id, String briefMessage) {
        return frame(Command.ERROR_RESPONSE, id).setErrorResponseBody(ErrorResponseBody.newBuilder()
                .setId(UUID.randomUUID().toString()).setBriefMessage(briefMessage)).build();
    }

    /**
     * 转发端口上接入的一个连接
     */
    private class ForwardHandler extends ChannelInboundHandlerAdapter {

        private final String acceptorChannelId = UUID.randomUUID().toString();

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            acceptedChannels.put(acceptorChannelId, ctx.channel());
            // 空数据让 agent 端立即连接本地服务（SSH 等由服务端先发数据的协议需要）
            sendTransferData(acceptorChannelId, ByteString.EMPTY);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf buf = (ByteBuf) msg;
            try {
                sendTransferData(acceptorChannelId, ByteString.copyFrom(buf.nioBuffer()));
            } finally {
                buf.release();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            if (acceptedChannels.remove(acceptorChannelId) != null && tunnelChannel.isActive()) {
                tunnelChannel.writeAndFlush(frame(Command.CHANNEL_CLOSED, 0).setChannelClosedBody(
                        ChannelClosedBody.newBuilder().setChannelId(acceptorChannelId)).build());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOGGER.warn("转发连接异常：{}", cause.getMessage());
            ctx.close();
        }
    }
}
