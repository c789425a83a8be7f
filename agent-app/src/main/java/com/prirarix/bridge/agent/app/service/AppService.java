/*
 * Windows desktop helpers for the JavaFX client. One brings a window with a given title to the
 * front, one adds a minimize box to the application's native window, and one loads application
 * settings. The window work goes through JNA's User32 bindings, and getProperties prefers an
 * external file over the bundled resource.
 */
package com.prirarix.bridge.agent.app.service;

import com.prirarix.bridge.agent.app.AgentApp;
import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;
import com.sun.glass.ui.Window;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.application.Platform;

public class AppService {

    /**
     * 查找指定标题的窗口，找到则将其激活到前台
     * 
     * @param processName
     * @return
     */
    public boolean isLauncher(String processName) {
        // A null class name makes FindWindow match on the title alone; a non-null handle means
        // such a window exists, and true is returned after it is brought forward.
        WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, processName);
        if (hwnd != null) {
            User32.INSTANCE.SetForegroundWindow(hwnd);
            return true;
        }
        return false;
    }

    /**
     * windows底层
     * 为应用窗口添加最小化按钮样式
     */
    public void supportMinimize() {
        Platform.runLater(() -> {
            // Runs on the FX thread to read the glass window list. It takes the first entry, so
            // the main stage must already be shown and listed first.
            Window appFXWindowHandle = com.sun.glass.ui.Window.getWindows().get(0);
            long lhwnd = appFXWindowHandle.getNativeWindow();
            // Only the numeric native handle is passed to the worker thread, where the style bits
            // are changed.
            ThreadUtils.run(() -> {
                Pointer lpVoid = new Pointer(lhwnd);
                WinDef.HWND hwnd = new WinDef.HWND(lpVoid);
                User32 user32 = User32.INSTANCE;

                int oldStyle = user32.GetWindowLong(hwnd, User32.GWL_STYLE);
                // The OR keeps every existing style bit and adds only the minimize box.
                int newStyle = oldStyle | User32.WS_MINIMIZEBOX; // 设置最小化
                user32.SetWindowLong(hwnd, User32.GWL_STYLE, newStyle);
            });
        });
    }

    public Properties getProperties() throws IOException {
        Properties properties = new Properties();

        InputStream inputStream = null;
        File propertiesFile = new File("application.properties");
        // An application.properties in the working directory overrides the one on the classpath;
        // try-with-resources closes whichever stream was opened.
        if (propertiesFile.exists()) {
            inputStream = new FileInputStream(propertiesFile);
        } else {
            inputStream = AgentApp.class.getResourceAsStream("/application.properties");
        }
        try (InputStream in = inputStream) {
            properties.load(in);
        }

        return properties;
    }
}
