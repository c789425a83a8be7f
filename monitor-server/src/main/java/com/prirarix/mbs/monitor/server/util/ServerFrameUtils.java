/*
 * Builds the ERROR_RESPONSE frame for a failed request, with the request's id as the frame id.
 */
package com.prirarix.mbs.monitor.server.util;

import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Command;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.ErrorResponseBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.MonitorFrame;

import java.util.UUID;

/**
 * Server端用来生成最基本的帧
 */
public class ServerFrameUtils {

    public static MonitorFrame createErrorResponse(int requestId, String message) {
        // Protobuf setters throw NullPointerException on null, so a missing message becomes "-".
        String briefMessage = message == null ? "-" : message;
        // The body gets a fresh random UUID of its own, separate from the frame id.
        ErrorResponseBody body = ErrorResponseBody.newBuilder().setId(UUID.randomUUID().toString())
                .setBriefMessage(briefMessage).build();
        return MonitorFrame.newBuilder().setVersion(ServerConstants.FRAME_VERSION)
                .setCommand(Command.ERROR_RESPONSE).setId(requestId).setErrorResponseBody(body).build();
    }

}
