package com.prirarix.bridge.agent.app.ui.componenet.textfield;

import javafx.scene.control.Skin;

public class RFXCopyTextField extends CustomTextField {

	/**
	 * Initialize the style class to 'rfx-text-field'.
	 * <p>
	 * This is the selector class from which CSS can be used to style this
	 * control.
	 */
	public RFXCopyTextField() {
		getStyleClass().addAll("rfx-text-field", "rfx-copy-text-field");
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		return new RFXCopyTextFieldSkin(this);	
	}

	@Override
	public String getUserAgentStylesheet() {
		// Loaded through CustomTextField's class, but the leading slash makes the path absolute
		// from the classpath root.
		return CustomTextField.class.getResource("/css/rfx-copy-text-field.css").toExternalForm();
	}
}
