/*
 * Relays one local connection back through the tunnel: every chunk read becomes a TRANSFER_DATA
 * frame tagged with the acceptor channel id, and losing the connection sends a CHANNEL_CLOSED
 * frame with the same id. Neither kind of frame carries a request id; both are written straight to
 * the shared tunnel channel and not awaited.
 */
package com.prirarix.mbs.tunnel.client.connector;

import com.google.protobuf.ByteString;
import com.prirarix.mbs.tunnel.client.util.ClientConstants;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.ChannelClosedBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Command;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TransferDataBody;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorHandler.class);

    /**
     * Set by Connector when the channel is initialised, before it connects.
     */
    private String acceptorChannelId;
    /**
     * Shared by every ConnectorHandler of one Connector; writes made from the connector event loop
     * are handed by Netty to the tunnel channel's own event loop.
     */
    private Channel tunnelChannel;

    public ConnectorHandler(Channel tunnelClientChannel) {
        this.tunnelChannel = tunnelClientChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // 写一个Empty消息
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf)
            throws Exception {
        // The readable bytes are copied into a ByteString because SimpleChannelInboundHandler
        // releases the buffer once this method returns.
        TransferDataBody bodyReq = TransferDataBody.newBuilder()
                .setAcceptorChannelId(acceptorChannelId)
                .setData(ByteString.copyFrom(byteBuf.nioBuffer()))
                .build();

        TunnelFrame rpcFrame = TunnelFrame.newBuilder()
                .setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(Command.TRANSFER_DATA)
                .setTransferDataBody(bodyReq).build();
        tunnelChannel.writeAndFlush(rpcFrame);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Sent whether the local side or the client closed the channel, including after
        // closeChannel for an id the server already reported closed.
        ChannelClosedBody bodyReq = ChannelClosedBody.newBuilder()
                .setChannelId(acceptorChannelId)
                .build();
        TunnelFrame rpcFrame = TunnelFrame.newBuilder()
                .setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(Command.CHANNEL_CLOSED)
                .setChannelClosedBody(bodyReq).build();
        tunnelChannel.writeAndFlush(rpcFrame);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable)
            throws Exception {
        // Only logs; the channel stays open here.
        logger.warn("connector channel exceptionCaught, reason:{}", throwable.getMessage());
    }

    public void setAcceptorChannelId(String acceptorChannelId) {
        this.acceptorChannelId = acceptorChannelId;
    }
}
