/*
 * Pairs each outgoing request with its reply by frame id. sendRequest registers a promise under
 * the id, writes the frame and blocks for up to REQUEST_TIMEOUT. channelRead0 hands OK and error
 * replies to handleResponse, which stores the frame and completes the promise, and takeResponse
 * then returns the frame and removes both entries. Other incoming commands are ignored.
 */
package com.prirarix.mbs.bridge.client.simple;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClientHandler extends SimpleChannelInboundHandler<BridgeFrameWrapper.BridgeFrame> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClientHandler.class);
  /**
   * 5000 ms per request, unboxed to long when passed to awaitUninterruptibly.
   */
  private static final Integer REQUEST_TIMEOUT = 5000;

  private ChannelHandlerContext context;
  /**
   * Set in channelActive together with context; SimpleClient.doConnect polls it so that no
   * sendRequest runs while context is still null.
   */
  private boolean active = false;
  private Map<Integer, ChannelPromise> promises = new ConcurrentHashMap<>();
  private Map<Integer, BridgeFrameWrapper.BridgeFrame> responses = new ConcurrentHashMap<>();

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    context = ctx;
    active = true;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, BridgeFrameWrapper.BridgeFrame msg)
      throws Exception {
    BridgeFrameWrapper.Command command = msg.getCommand();
    switch (command) {
      case OK_RESPONSE:
      case ERROR_RESPONSE:
        handleResponse(ctx, msg);
        break;
      default:
        break;
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // Closing the channel here is what ends doConnect's wait loop when setup fails.
    LOGGER.warn("short bridge channel exceptionCaught, reason: {}", cause.getMessage());
    ctx.close();
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {

  }

  /**
   * Returns null when no reply with this id arrived within 5000 ms; the wait must run off the
   * channel's event loop, where Netty refuses blocking awaits.
   */
  public BridgeFrameWrapper.BridgeFrame sendRequest(BridgeFrameWrapper.BridgeFrame request) {
    final int id = request.getId();
    // The promise is a new one, not the write's future. It completes only when handleResponse sees
    // a frame with the same id, so it is registered before the request is written.
    ChannelPromise promise = context.channel().newPromise();
    promises.put(id, promise);
    context.writeAndFlush(request);
    promise.awaitUninterruptibly(REQUEST_TIMEOUT);
    return takeResponse(id);
  }

  public boolean isActive() {
    return active;
  }

  /**
   * Clears both maps for the id whether or not a reply came, so neither map keeps entries for
   * finished or timed-out requests.
   */
  private BridgeFrameWrapper.BridgeFrame takeResponse(int id) {
    BridgeFrameWrapper.BridgeFrame res = responses.get(id);
    promises.remove(id);
    responses.remove(id);
    return res;
  }

  private void handleResponse(ChannelHandlerContext context, BridgeFrameWrapper.BridgeFrame response) {
    int id = response.getId();
    // A response with no waiting promise (it came after the timeout) is dropped.
    ChannelPromise promise = promises.get(id);
    if (promise != null) {
      // The frame is stored before setSuccess so the woken sendRequest thread already finds it in
      // responses.
      responses.put(id, response);
      promise.setSuccess();
    }
  }

}
