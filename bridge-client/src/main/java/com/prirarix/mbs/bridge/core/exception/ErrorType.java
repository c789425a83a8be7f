package com.prirarix.mbs.bridge.core.exception;

/**
 * 错误类型，以名称写入 ErrorResponseBody.errorType
 */
public enum ErrorType {
    /**
     * 协议版本不一致
     */
    VERSION_NOT_MATCH,
    /**
     * 服务端错误
     */
    SERVER_ERROR
}
