/*
 * Copies bytes from one stream to another on a daemon thread until cancel is called or the input
 * ends; the caller owns and closes both streams.
 */
package com.prirarix.bridge.agent.app.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据转发线程：把输入流读到的数据写入输出流，直到被取消
 * <p>
 * 只读取已到达的数据，空闲时短暂休眠，因此取消后的线程不会再从共用的串口输入流中取走数据
 */
public class TransferThread extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransferThread.class);

    private final InputStream inputStream;

    private final OutputStream outputStream;

    /**
     * Volatile, so the loop sees the write that cancel makes from another thread.
     */
    private volatile boolean running = true;

    public TransferThread(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        // A daemon thread, so an unfinished transfer does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                if (inputStream.available() <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                int len = inputStream.read(buffer);
                // A negative count means the input has ended, which stops forwarding.
                if (len < 0) {
                    break;
                }
                outputStream.write(buffer, 0, len);
                // Each chunk is flushed at once so forwarded data does not wait in a buffer.
                outputStream.flush();
            }
        } catch (InterruptedException e) {
            // 已取消
        } catch (IOException e) {
            // After cancel the caller may close the streams, which makes the read fail; that
            // failure is expected and only failures during a live transfer are logged.
            if (running) {
                LOGGER.warn("{} 转发结束：{}", getName(), e.getMessage());
            }
        }
    }

    /**
     * 停止转发；流由调用方关闭
     */
    public void cancel() {
        running = false;
        interrupt();
    }
}
