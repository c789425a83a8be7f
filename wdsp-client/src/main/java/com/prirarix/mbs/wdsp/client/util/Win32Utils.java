/*
 * Wraps User32 calls that show, hide, move and resize native windows by handle, and finds the
 * handle behind a JavaFX window through the glass toolkit's window list. Show and hide do nothing
 * on a null handle, while resizeAndMoveWindow passes its handle straight to MoveWindow with
 * repaint on.
 */
package com.prirarix.mbs.wdsp.client.util;

import com.sun.glass.ui.Window;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinUser;

/**
 * 通过 User32 操作子窗口
 */
public class Win32Utils {

    public static void showWindow(HWND hwnd) {
        if (hwnd != null) {
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOW);
        }
    }

    public static void hideWindow(HWND hwnd) {
        if (hwnd != null) {
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_HIDE);
        }
    }

    /**
     * 取得 JavaFX 窗口对应的本地窗口句柄，按标题与之相同的 glass 窗口查找
     */
    public static HWND getStageHwnd(javafx.stage.Window stage) {
        String title = stage instanceof javafx.stage.Stage ? ((javafx.stage.Stage) stage).getTitle() : null;
        for (Window window : Window.getWindows()) {
            // When the window is not a Stage or has no title, the first glass window in the list
            // is returned; with duplicate titles the first match wins.
            if (title == null || title.equals(window.getTitle())) {
                return new HWND(new Pointer(window.getNativeWindow()));
            }
        }
        return null;
    }

    public static void resizeAndMoveWindow(HWND hwnd, int x, int y, int width, int height) {
        User32.INSTANCE.MoveWindow(hwnd, x, y, width, height, true);
    }
}
