/*
 * Skin for a text field that has no left node and has a right-hand button that copies the field's
 * text to the clipboard and then shows a short toast on the field's window.
 */
package com.prirarix.bridge.agent.app.ui.componenet.textfield;

import com.prirarix.bridge.agent.app.ui.componenet.toast.Toast;
import com.prirarix.bridge.agent.app.util.fx.ClipboardUtils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class RFXCopyTextFieldSkin extends CustomTextFieldSkin {

	public RFXCopyTextFieldSkin(TextField control) {
        super(control);
	}

    @Override
    public ObjectProperty<Node> leftProperty() {
        return new SimpleObjectProperty<>();
    }

    @Override
    public ObjectProperty<Node> rightProperty() {
        // Every call builds a new button wrapped in a new property, so each caller receives its
        // own button rather than a shared one.
        Button copyBtn = new Button("\uf24d");
        copyBtn.setFocusTraversable(false);
        copyBtn.getStyleClass().addAll("font-awesome", "copy-button");
        copyBtn.setOnMouseReleased(e -> {
            ClipboardUtils.setString(control.getText());
            // The cast requires the field's window to be a Stage when the button is clicked.
            Stage stage = (Stage) control.getScene().getWindow();
            Toast.makeText(stage, "复制成功");
        });
        return new SimpleObjectProperty<>(copyBtn);
    }
}
