package com.prirarix.bridge.agent.app.ui.componenet.textfield;

import javafx.scene.control.TextField;

/**
 * Shows the nodes of leftProperty() and rightProperty() at the sides of the field and follows their
 * changes; the layout is ControlsFX's.
 */
public abstract class CustomTextFieldSkin extends impl.org.controlsfx.skin.CustomTextFieldSkin {

	protected final TextField control;

	public CustomTextFieldSkin(TextField control) {
		super(control);
		this.control = control;
	}
}
