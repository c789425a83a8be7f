/*
 * Turns an RPC reply frame into a thrown error: a null frame counts as a timeout and an
 * ERROR_RESPONSE frame raises IOException with its brief message, while any other frame returns
 * normally.
 */
package com.prirarix.mbs.tunnel.core.util;

import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.Command;
import com.prirarix.mbs.tunnel.core.TunnelFrameWrapper.TunnelFrame;

import java.io.IOException;

public class ExceptionUtils {

    /**
     * 检查回应帧，超时（帧为空）或错误回应时抛出 IOException
     */
    public static void checkRpcException(TunnelFrame frame) throws IOException {
        if (frame == null) {
            throw new IOException("请求超时");
        }
        if (frame.getCommand() == Command.ERROR_RESPONSE) {
            throw new IOException(frame.getErrorResponseBody().getBriefMessage());
        }
    }
}
