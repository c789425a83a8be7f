/*
 * Helpers for reply frames and exceptions. checkRpcException turns a missing frame or an
 * ERROR_RESPONSE frame into an RpcException and lets any other frame pass through.
 * getStackTraceAsString renders an exception's trace as text.
 */
package com.prirarix.mbs.bridge.core.util;

import com.prirarix.mbs.bridge.core.BridgeFrameWrapper;
import com.prirarix.mbs.bridge.core.exception.ErrorType;
import com.prirarix.mbs.bridge.core.exception.RpcException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * 检查回应帧，超时（帧为空）或错误回应时抛出 RpcException
     */
    public static void checkRpcException(BridgeFrameWrapper.BridgeFrame frame) throws RpcException {
        // A null frame means no reply arrived in time.
        if (frame == null) {
            throw new RpcException("请求超时", null);
        }
        if (frame.getCommand() == BridgeFrameWrapper.Command.ERROR_RESPONSE) {
            BridgeFrameWrapper.ErrorResponseBody body = frame.getErrorResponseBody();
            // A blank error type becomes null. Any other value must match an ErrorType name
            // exactly, or valueOf throws IllegalArgumentException instead of RpcException.
            ErrorType errorType = body.getErrorType().isEmpty() ? null : ErrorType.valueOf(body.getErrorType());
            throw new RpcException(body.getBriefMessage(), errorType);
        }
    }

    /**
     * Returns the whole trace, including causes, as printStackTrace writes it.
     */
    public static String getStackTraceAsString(Exception exp) {
        StringWriter writer = new StringWriter();
        exp.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
