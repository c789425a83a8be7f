/*
 * Builds error-response frames on the client side, stamped with the shared client frame version
 * from ClientConstants.
 */
package com.prirarix.mbs.monitor.client.util;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Command;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.ErrorResponseBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.MonitorFrame;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client端用来生成最基本的帧
 */
public class ClientFrameUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientFrameUtils.class);

  public static MonitorFrame createErrorResponse(int requestId, String message) {
    // A null message becomes "-" because protobuf string setters reject null.
    String briefMessage = message == null ? "-" : message;
    // Each error gets a fresh random UUID as its own id, separate from the request id.
    ErrorResponseBody body = ErrorResponseBody.newBuilder().setId(UUID.randomUUID().toString())
        .setBriefMessage(briefMessage).build();
    // The frame reuses requestId as its id, tying the error to the request it answers.
    return MonitorFrame.newBuilder().setVersion(ClientConstants.FRAME_VERSION)
        .setCommand(Command.ERROR_RESPONSE).setId(requestId).setErrorResponseBody(body).build();

  }

}
