/*
 * Told which side is newer when the peers' protocol versions differ.
 */
package com.prirarix.mbs.monitor.core.misc;

/**
 * 协议版本不一致时的处理器
 */
public interface VersionExceptionHandler {

    enum Type {
        SERVER_GREATER_THAN_CLIENT,
        SERVER_LESS_THAN_CLIENT
    }

    void handle(Type type);

}
