/*
 * Turns a method name and params string into the call's result string.
 */
package com.prirarix.mbs.monitor.core.misc;

/**
 * 处理对端发来的方法调用，返回值作为调用结果
 */
public interface CallHandler {

    String handleCall(String method, String params) throws Exception;

}
