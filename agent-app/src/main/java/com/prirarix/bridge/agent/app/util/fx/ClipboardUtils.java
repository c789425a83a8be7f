package com.prirarix.bridge.agent.app.util.fx;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * 系统剪贴板
 */
public class ClipboardUtils {

    /**
     * Puts the text on the system clipboard, on the FX thread.
     */
    public static void setString(String text) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setString(text));
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
