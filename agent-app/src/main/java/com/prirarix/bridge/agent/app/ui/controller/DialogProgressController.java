/*
 * Drives a JFoenix progress dialog. bindTask ties a JavaFX Task's message, progress and state to
 * the label, progress bar and cancel button, and closes the dialog once the task finishes.
 * bindListener sets up the same dialog without a task: it drops the percentage label and makes the
 * button only close the dialog. Either method must be called after FXML injection, when the
 * controls exist.
 */
package com.prirarix.bridge.agent.app.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogProgressController implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DialogProgressController.class);

    @FXML
    private Label messageLbl;

    @FXML
    private JFXProgressBar progressBar;

    @FXML
    private StackPane progressPane;

    @FXML
    private JFXButton cancelBtn;

    @FXML
    private Label progressLbl;

    @FXML
    private VBox contentVbox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        cancelBtn.setStyle("-fx-padding: 6 20");
    }

    public void bindTask(JFXAlert<Void> jfxDialog, Task<?> task) {
        messageLbl.textProperty().bind(task.messageProperty());
        // Progress is re-read from the task on each change and truncated rather than rounded, so
        // 0.756 gives (int) 75.6 = 75 and shows "75%".
        task.progressProperty().addListener((event) -> {
            progressBar.setProgress(task.getProgress());
            progressLbl.setText((int) (task.getProgress() * 100) + "%");
        });
        cancelBtn.setOnAction((event) -> {
            task.cancel();
        });
        // The dialog closes on every finished state, so pressing cancel reaches this listener
        // through CANCELLED instead of closing the dialog directly.
        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newState) {
                if (newState == Worker.State.CANCELLED || newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED) {
                    jfxDialog.close();
                }
            }
        });
    }

    public void bindListener(JFXAlert<Void> jfxDialog) {
        contentVbox.getChildren().remove(progressLbl);
        cancelBtn.setOnAction((event) -> {
            jfxDialog.close();
        });
    }

}
