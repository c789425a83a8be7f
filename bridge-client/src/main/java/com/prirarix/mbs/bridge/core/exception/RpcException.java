/*
 * Reports a failed remote call as an IOException that carries an optional error type.
 */
package com.prirarix.mbs.bridge.core.exception;

import java.io.IOException;

/**
 * 远程调用异常，errorType 为空表示未分类的错误
 */
public class RpcException extends IOException {

    /**
     * Null means unclassified, which ExceptionUtils uses for timeouts and for replies with a blank
     * error type.
     */
    private final ErrorType errorType;

    public RpcException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
