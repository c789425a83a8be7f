/*
 * Drives real JavaFX windows. shownStage opens a 400 by 300 stage on the FX thread, and the tests
 * open dialogs over it and find them by title through the Agent helpers. One test checks that a
 * dialog's owner is the stage it was given. The other checks that a progress dialog's close
 * button, with or without a loader, opens a hint rather than closing. Scene work goes through fx,
 * which runs a block on the FX thread and hands back its result; hideAll closes every window after
 * each test.
 */
package com.prirarix.bridge.agent.app.ui.componenet.dialog;

import static com.prirarix.bridge.agent.app.Agent.fx;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.prirarix.bridge.agent.app.Agent;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Dialogs opened over a stage, and progress dialogs made by a DialogBuilder.
 */
class DialogTest {

    static Stage shownStage() throws Exception {
        return fx(() -> {
            // With implicit exit off, hiding the last window does not end the FX platform, so
            // later tests can still open stages.
            Platform.setImplicitExit(false);
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 400, 300));
            stage.show();
            return stage;
        });
    }

    @AfterEach
    void hideAll() throws Exception {
        fx(() -> {
            // The list of windows is copied first, because hiding a window removes it from
            // Window.getWindows during the loop.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void aDialogMadeWithAStageOpensOverIt() throws Exception {
        Stage stage = shownStage();
        new Dialog(stage).info("窗口上的提示");
        Window dialog = Agent.window("窗口上的提示");
        // The owner is read inside fx so the window is touched on the FX thread.
        assertSame(stage, fx(() -> ((Stage) dialog).getOwner()));
    }

    @Test
    void aBuiltProgressDialogShowsAndItsCloseButtonOnlyHints() throws Exception {
        StackPane pane = (StackPane) fx(() -> shownStage().getScene().getRoot());
        // The loop runs once with a loader and once with null; Arrays.asList accepts a null
        // element, where List.of would throw.
        for (FXMLLoader loader : Arrays.asList(new FXMLLoader(), null)) {
            DialogBuilder builder = new DialogBuilder(pane);
            builder.setType(DialogType.PROGRESS);
            // The title differs between the two passes, so the lookup by title below finds this
            // pass's dialog and not the one left over from the first pass.
            builder.setTitle("打包中" + (loader == null ? "" : "…"));
            builder.setLoader(loader);
            builder.setTask(new Task<Void>() {
                @Override
                protected Void call() {
                    return null;
                }
            });
            fx(builder::build);
            // Pressing close on a dialog with a task opens a hint asking to cancel the task first,
            // and pressing its OK button dismisses the hint.
            Agent.press(Agent.window(builder.getTitle()), ".button-close");
            Agent.press(Agent.window("请先取消任务后再关闭窗口！"), ".button-ok");
        }
    }
}
