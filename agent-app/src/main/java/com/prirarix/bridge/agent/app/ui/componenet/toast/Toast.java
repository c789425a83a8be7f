/*
 * Shows a short message in a popup centred on the stage, holds it for 1.5 s, fades it out over 0.5
 * s and then hides the popup.
 */
package com.prirarix.bridge.agent.app.ui.componenet.toast;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * 短暂显示在窗口中央的提示消息
 */
public class Toast {

    private static final Duration SHOW_TIME = Duration.millis(1500);

    private static final Duration FADE_TIME = Duration.millis(500);

    public static void makeText(Stage stage, String message) {
        // Popups and animations must be built on the FX thread, so a call from any other thread is
        // reposted there with the same arguments.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> makeText(stage, message));
            return;
        }
        Label label = new Label(message);
        label.getStyleClass().add("toast");
        label.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-text-fill: white; -fx-font-size: 14;"
                + " -fx-padding: 8 16; -fx-background-radius: 4;");

        Popup popup = new Popup();
        popup.getContent().add(label);
        popup.setAutoFix(true);
        // The popup is shown first so that its width and height are known for centring.
        popup.show(stage);
        // Example: a stage 800 wide at x 100 with a popup 200 wide puts the popup at 100 + (800 -
        // 200) / 2 = 400.
        popup.setX(stage.getX() + (stage.getWidth() - popup.getWidth()) / 2);
        popup.setY(stage.getY() + (stage.getHeight() - popup.getHeight()) / 2);

        FadeTransition fade = new FadeTransition(FADE_TIME, label);
        fade.setFromValue(1);
        fade.setToValue(0);
        SequentialTransition transition = new SequentialTransition(new PauseTransition(SHOW_TIME), fade);
        // Hiding when the fade ends is the only place the popup is closed.
        transition.setOnFinished(event -> popup.hide());
        transition.play();
    }
}
