/*
 * Hands out a local port number, starting at a base and counting upward until PortUtils reports
 * the port free for both TCP and UDP. The counter stays on the port returned, so repeated calls
 * return the same number until that port is bound.
 */
package com.prirarix.bridge.agent.app.util.network;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成一个可用的端口
 */
public class PortGenerater implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 起始端口号
     */
    private final AtomicInteger alternativePort;

    /**
     * 根据起始端口号创建对象
     * 
     * @param beginPort
     */
    public PortGenerater(int beginPort) {
        // AtomicInteger lets several threads share the counter without it moving backwards.
        alternativePort = new AtomicInteger(beginPort);
    }

    /**
     * 根据起始端口号创建对象,默认10000
     */
    public PortGenerater() {
        alternativePort = new AtomicInteger(10000);
    }

    /**
     * 递增算法获取一个有效的端口号
     * 
     * @return 有效自然数
     */
    public int generate() {
        int validPort = alternativePort.get();
        while (false == PortUtils.isUsableLocalPort(validPort)) {
            validPort = alternativePort.incrementAndGet();
        }
        return validPort;
    }

}
