/*
 * A JavaFX pane that hosts the native window of a child process inside the stage's window and
 * keeps that window's visibility, position and size in step with the pane. connect starts a
 * SubProcess, takes its window handle from open, and reparents that window to the stage window.
 * After that, visibility changes show or hide the window and layoutChildren moves and resizes it.
 * The pane must already be in a scene that has a window when connect is called.
 */
package com.prirarix.mbs.wdsp.client;

import com.prirarix.mbs.wdsp.client.event.EventListener;
import com.prirarix.mbs.wdsp.client.util.Win32Utils;
import com.sun.glass.ui.Screen;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;

import java.io.IOException;

import javafx.geometry.Point2D;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WdspView extends StackPane {
    private final static Logger LOG = LoggerFactory.getLogger(WdspView.class);
    private SubProcess subProcess;
    private HWND hwnd;
    private EventListener listener;

    public WdspView() {
        // 显示时显示子窗口，隐藏时隐藏子窗口
        this.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Win32Utils.showWindow(hwnd);
            } else {
                Win32Utils.hideWindow(hwnd);
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        this.listener = eventListener;
        // 同时通知给子进程的事件处理器
        if (subProcess != null) {
            subProcess.setEventListener(eventListener);
        }
    }

    /**
     * Any failure, including a null handle or a pane with no scene yet, closes the subprocess
     * through disconnect and is rethrown as an IOException.
     */
    public void connect(String conStr) throws IOException {
        try {
            // The current listener is passed at creation; a later setEventListener forwards to
            // this instance.
            subProcess = new SubProcess(conStr, listener);
            hwnd = subProcess.open();
            if (hwnd == null) {
                throw new IOException("无法获取子进程的窗口句柄");
            }
            // 将子进程窗口的父窗口设为Stage窗口
            HWND parent = Win32Utils.getStageHwnd(getScene().getWindow());
            // Once embedded, the child window moves with the stage, and layoutChildren positions
            // it relative to the stage window.
            User32.INSTANCE.SetParent(hwnd, parent);
        } catch (Exception e) {
            disconnect();
            throw new IOException("连接失败", e);
        }
        // 显示时显示子窗口，隐藏时隐藏子窗口
        this.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Win32Utils.showWindow(hwnd);
            } else {
                Win32Utils.hideWindow(hwnd);
            }
        });
    }

    public void show() {
        Win32Utils.showWindow(hwnd);
    }

    public void hide() {
        Win32Utils.hideWindow(hwnd);
    }

    @Override
    public void layoutChildren() {
        // Values are truncated before scaling. For example, width 300.6 at scale 1.25 becomes 300,
        // then 375.
        int width = (int) getWidth();
        int height = (int) getHeight();
        // The pane's origin in scene coordinates is used as the child window's position inside the
        // stage window.
        Point2D point = localToScene(new Point2D(0, 0));
        int x = (int) point.getX();
        int y = (int) point.getY();
        LOG.trace("x = {}, y = {}, width = {}, height = {}", x, y, width, height);
        // 按系统DPI缩放转换为物理像素
        float uiScale = Screen.getMainScreen().getPlatformScaleX();
        width = (int) Math.ceil(width * uiScale);
        height = (int) Math.ceil(height * uiScale);
        x = (int) Math.ceil(x * uiScale);
        y = (int) Math.ceil(y * uiScale);
        // Layout can run before connect, when there is no handle yet.
        if (this.hwnd != null) {
            Win32Utils.resizeAndMoveWindow(this.hwnd, x, y, width, height);
        }
    }

    public HWND getViewHwnd() {
        return hwnd;
    }

    /**
     * The handle and the subprocess reference stay set afterwards, so a later layout still targets
     * the old handle.
     */
    public void disconnect() {
        if(subProcess != null) {
            subProcess.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        disconnect();
        super.finalize();
    }
}
