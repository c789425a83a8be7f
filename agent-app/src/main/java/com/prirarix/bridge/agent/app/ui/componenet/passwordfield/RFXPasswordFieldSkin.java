/*
 * Skin that draws the field's text through maskText and, in its constructor, places a toggle
 * button into the control's right property. Pressing the button flips the control's maskedText
 * flag and then forces the text to be redrawn.
 */
package com.prirarix.bridge.agent.app.ui.componenet.passwordfield;

import com.prirarix.bridge.agent.app.ui.componenet.textfield.CustomTextFieldSkin;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;

public abstract  class RFXPasswordFieldSkin extends CustomTextFieldSkin {

	private final RFXPasswordField control;

	public RFXPasswordFieldSkin(RFXPasswordField passwordField) {
		super(passwordField);
		this.control=passwordField;
		setupViewButtonField(control, control.rightProperty());
	}
	
	@Override
	protected String maskText(String txt) {
		if (this.control != null && this.control.maskedTextProperty() != null) {
			if (control.isMaskedText()) {
				// Masked output holds one '●' per character, so "abc" is drawn as "●●●" and the
				// password's length stays visible.
				int n = txt.length();
				StringBuilder passwordBuilder = new StringBuilder(n);
				for (int i = 0; i < n; i++)
					passwordBuilder.append('●');
				return passwordBuilder.toString();
			} else {
				return txt;
			}
		} else {
			return ""; // This should NEVER HAPPEN!
		}
	}
	

	private void setupViewButtonField(RFXPasswordField inputField, ObjectProperty<Node> rightProperty) {
		Button maskButton = new Button("\uf06e");
		maskButton.setFocusTraversable(false);
		maskButton.getStyleClass().addAll("mask-button","font-awesome");
		// The append and delete each change the text property, so text listeners see two changes
		// per toggle. Afterwards, editable is put back to its prior value.
		maskButton.setOnMousePressed(e->{
			control.setMaskedText(!control.isMaskedText());
			// re-insert a character so the displayed text is redrawn with the new mask state
			boolean editable = control.isEditable();
			control.setEditable(true);
			control.appendText(" ");
			control.deletePreviousChar();
			control.setEditable(editable);
		});
		rightProperty.set(maskButton);
	}


	@Override
	public void dispose() {	
	}
}
