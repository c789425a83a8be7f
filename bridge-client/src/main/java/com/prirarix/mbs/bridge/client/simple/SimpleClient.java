/*
 * Short-lived TLS client for one-off queries: each public call opens a connection, sends one
 * request frame, waits for the matching reply and disconnects in a finally block, so the link is
 * torn down even when the request fails. The constructor only configures the Bootstrap; doConnect
 * makes the connection and waits until SimpleClientHandler is active, because sendRequest needs
 * the handler's context. The event loop group and id counter are static, so all instances share
 * three I/O threads and one id sequence.
 */
package com.prirarix.mbs.bridge.client.simple;

import com.prirarix.mbs.bridge.client.util.ClientConstants;
import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.util.ExceptionUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClient.class);
  private static final EventLoopGroup EVENT_LOOP_GROUP = new NioEventLoopGroup(3);
  private static final AtomicInteger ID = new AtomicInteger(1);
  private Bootstrap bootstrap;
  private String host;
  private int port;

  private SimpleClientHandler clientHandler;
  private Channel channel;

  public SimpleClient(String host, int port) {
    this.host = host;
    this.port = port;
    bootstrap = new Bootstrap();
    bootstrap.group(EVENT_LOOP_GROUP).channel(NioSocketChannel.class);

    // 指定初始化器，初始化客户端channel
    bootstrap.handler(new ChannelInitializer<SocketChannel>() {
      @Override
      protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        // 处理SSL相关
        SslContext sslCtx = SslContextBuilder.forClient().build();
        SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), SimpleClient.this.host,
            SimpleClient.this.port);
        SSLParameters sslParameters = sslHandler.engine().getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslHandler.engine().setSSLParameters(sslParameters);
        pipeline.addLast(sslHandler);

        // 设置TCP长度字段解码器，先读取4个字节的长度
        pipeline.addLast(new LengthFieldPrepender(4));
        // Outbound frames get a 4-byte length prefix; inbound, the decoder reads that length at
        // offset 0, strips it and rejects frames over 10 * 1024 * 1024 = 10,485,760 bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0, 4));

        // 处理protobuf
        pipeline.addLast(new ProtobufDecoder(
            BridgeFrameWrapper.BridgeFrame.getDefaultInstance()));
        pipeline.addLast(new ProtobufEncoder());

        // Sits after the codecs, so it logs BridgeFrame objects in both directions at DEBUG rather
        // than raw bytes.
        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG));

        // 添加自己编写的clientHandler
        pipeline.addLast("clientHandler", new SimpleClientHandler());
      }
    });
    // 1,000,000 ms is about 16.7 minutes, the longest syncUninterruptibly in doConnect can block
    // on a connect attempt.
    bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000000);
  }

  /**
   * doDisconnect runs even if connecting or the request throws.
   */
  public String getPublicIp() throws IOException {
    try {
      doConnect();
      return requestPublicIp();
    } finally {
      doDisconnect();
    }
  }

  public String getAgentId(String hardwareId, String hardwareIdSource, String os)
      throws IOException {
    try {
      doConnect();
      return doGetAgentId(hardwareId, hardwareIdSource, os);
    } finally {
      doDisconnect();
    }
  }

  private void doConnect() throws IOException {
    try {
      channel = bootstrap.connect(host, port).syncUninterruptibly().channel();
      // The lookup name must match the one the initializer gives to addLast, or this yields null.
      clientHandler = (SimpleClientHandler) channel.pipeline().get("clientHandler");
      // 等待channel和clientHandler都进入active状态
      while (true) {
        // The loop ends only when both sides are active or the channel has closed, for example
        // after the handler's exceptionCaught closes it.
        Thread.sleep(10);
        // clientHandler.isActive turns true in its channelActive, which also stores the context
        // that sendRequest writes through.
        if (channel.isActive() && clientHandler.isActive()) {
          break;
        }
        if (!channel.isOpen()) {
          throw new IOException("channel closed before active");
        }
      }
    } catch (Exception e) {
      // Every failure, including the IOException above and an interrupt during sleep, is wrapped
      // with its cause kept.
      throw new IOException("fail to connect", e);
    }
  }

  private void doDisconnect() {
    if (channel != null) {
      channel.disconnect();
    }
  }

  private String requestPublicIp() throws IOException {
    BridgeFrameWrapper.GetPublicIpRequestBody body = BridgeFrameWrapper.GetPublicIpRequestBody.newBuilder()
        .build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.GET_PUBLIC_IP)
        .setId(ID.getAndIncrement())
        .setGetPublicIpRequestBody(body).build();
    // Blocks for up to the handler's 5000 ms wait; the reply body is read only after
    // checkRpcException.
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame);
    ExceptionUtils.checkRpcException(res);
    return res.getGetPublicIpResponseBody().getIp();
  }

  /**
   * Public, but it relies on doConnect having set clientHandler; getAgentId supplies the
   * connection and disconnects afterwards.
   */
  public String doGetAgentId(String hardwareId, String hardwareIdSource, String os)
      throws IOException {
    BridgeFrameWrapper.GetAgentIdRequestBody body = BridgeFrameWrapper.GetAgentIdRequestBody.newBuilder()
        .setHardwareId(hardwareId).setHardwareIdSource(hardwareIdSource).setOs(os).build();
    BridgeFrameWrapper.BridgeFrame frame = BridgeFrameWrapper.BridgeFrame.newBuilder()
        .setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(BridgeFrameWrapper.Command.GET_AGENT_ID)
        .setId(ID.getAndIncrement())
        .setGetAgentIdRequestBody(body).build();
    BridgeFrameWrapper.BridgeFrame res = clientHandler.sendRequest(frame);
    ExceptionUtils.checkRpcException(res);
    return res.getGetAgentIdResponseBody().getAgentId();
  }

}
