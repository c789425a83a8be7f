/*
 * Starts an external viewer executable as a child process, passing it a window id and a connection
 * string. A background thread then turns the child's output lines into EventListener callbacks,
 * while open polls for the child's window handle. Call open before close, because close uses the
 * process and thread that open stores.
 */
package com.prirarix.mbs.wdsp.client;

import com.prirarix.mbs.wdsp.client.event.EventListener;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProcess {
    private final static Logger LOG = LoggerFactory.getLogger(SubProcess.class);
    /**
     * This relative path is resolved against the working directory when open builds the command.
     */
    private File viewerFile = new File("bin\\wdsp-viewer-1.1.0\\win32\\wdsp-viewer.exe");
    private Process process;
    private String conStr;
    private Thread thread;
    private EventListener listener;

    public SubProcess(String conStr, EventListener eventListener) {
        this.conStr = conStr;
        this.listener = eventListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.listener = eventListener;
    }

    public HWND open() throws IOException {
        // 命令行参数
        String windowTitle = "wdsp-" + hashCode();
        // The title is built from this object's hashCode and sent as --id; FindWindow below
        // searches for that exact title.
        List<String> command = new ArrayList<>();
        command.add(viewerFile.getAbsolutePath());
        command.add("--id=" + windowTitle);
        command.add("--conStr=" + conStr);
        LOG.debug("执行命令:" + command);
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merging stderr into stdout lets the single reader thread see every line the child
        // writes.
        builder.redirectErrorStream(true);
        try {
            process = builder.start();
        } catch (Exception e) {
            throw new IOException("打开wdsp-viewer.exe 失败", e);
        }
        // The loop runs until readLine returns null, that is, until the child's output is closed.
        // For example, a line "--event=2" triggers onConnectionTerminated.
        thread = new Thread(() -> {
            try (
                    InputStream is = process.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is))
            ) {
                String line;
                while ((line = br.readLine()) != null) {
                    LOG.debug("wdsp-viewer.exe message:{}", line);
                    // The listener is read again for each line, so one set later through
                    // setEventListener gets the lines that follow; while it is null, lines are
                    // only logged.
                    if (listener != null) {
                        if (line.startsWith("--event=0")) {
                            listener.onConnectionEstablished();
                        } else if (line.startsWith("--event=1")) {
                            listener.onConnectionFailed();
                        } else if (line.startsWith("--event=2")) {
                            listener.onConnectionTerminated();
                        } else if (line.startsWith("--event=3")) {
                            listener.onError();
                        }
                    }
                }
            } catch (Exception e) {
                LOG.info("读取wdsp-viewer的输入流失败", e);
            }
            LOG.info("wdsp-sub-thread 结束");
        });
        thread.setName("wdsp-sub-thread");
        thread.start();
        // 尝试Find窗口，最多Find 2.5秒
        int i = 0, MAX = 50;
        HWND hwnd = null;
        // Polls at most 50 times, 50 ms apart, for about 2.5 seconds. An interrupted sleep is
        // ignored, and null is returned if the window never appears.
        while (i < MAX) {
            i++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
            if(hwnd != null) {
                break;
            }
        }
        return hwnd;
    }

    /**
     * Destroying the child closes its output, which ends the reader loop; any exception here is
     * swallowed.
     */
    public void close() {
        try {
            // 关闭进程
            process.destroy();
            // 中断thread
            thread.interrupt();
        } catch (Exception e) {
        }
    }
}
