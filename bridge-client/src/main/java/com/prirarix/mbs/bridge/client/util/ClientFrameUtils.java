/*
 * Builds an ERROR_RESPONSE bridge frame that reports a caught exception, with its full stack
 * trace, under the id of the request it answers, stamped with the client frame version.
 */
package com.prirarix.mbs.bridge.client.util;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.util.ExceptionUtils;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFrameUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientFrameUtils.class);

    public static BridgeFrameWrapper.BridgeFrame createErrorResponse(int requestId, Exception exp) {
        String stackTrace;
        String briefMessage;
        stackTrace = ExceptionUtils.getStackTraceAsString(exp);
        // A null exception message becomes "-" so the brief message field always has a value.
        briefMessage = ((exp.getMessage() == null) ? "-" : exp.getMessage());

        // Each error body gets a fresh random UUID, separate from the request id.
        BridgeFrameWrapper.ErrorResponseBody errorResponseBody = BridgeFrameWrapper.ErrorResponseBody
                .newBuilder().setId(UUID.randomUUID().toString()).setBriefMessage(briefMessage)
                .setDetailMessage(stackTrace).build();

        return BridgeFrameWrapper.BridgeFrame.newBuilder().setVersion(ClientConstants.FRAME_VERSION)
                .setCommand(BridgeFrameWrapper.Command.ERROR_RESPONSE).setId(requestId)
                .setErrorResponseBody(errorResponseBody).build();
    }
}
