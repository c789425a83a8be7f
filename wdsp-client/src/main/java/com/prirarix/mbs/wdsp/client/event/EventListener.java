package com.prirarix.mbs.wdsp.client.event;

/**
 * 事件监听接口
 */
public interface EventListener {
    /**
     * 连接已建立
     */
    void onConnectionEstablished();

    /**
     * 连接失败
     */
    void onConnectionFailed();

    /**
     * 连接已断开
     */
    void onConnectionTerminated();

    /**
     * 连接出错
     */
    void onError();
}
