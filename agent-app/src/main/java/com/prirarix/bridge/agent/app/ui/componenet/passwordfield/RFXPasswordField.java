/*
 * Password input with optional left and right node slots and a maskedText flag that its skin reads
 * when drawing the text. The default skin is an anonymous RFXPasswordFieldSkin whose left and
 * right properties are this control's own. Because of that, the mask toggle button the skin
 * installs lands in this control's right slot, replacing any node set there before the skin was
 * created.
 */
package com.prirarix.bridge.agent.app.ui.componenet.passwordfield;

import com.prirarix.bridge.agent.app.util.fx.ClipboardUtils;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Skin;

public class RFXPasswordField extends PasswordField {

	/**
	 * Initialize the style class to 'rfx-password-field'.
	 * <p>
	 * This is the selector class from which CSS can be used to style this
	 * control.
	 */
	public RFXPasswordField() {
		getStyleClass().addAll("rfx-text-field", "rfx-password-field");
	}

	private ObjectProperty<Node> right = new SimpleObjectProperty<>(this, "right");

	public final ObjectProperty<Node> leftProperty() {
		return left;
	}

	private ObjectProperty<Node> left = new SimpleObjectProperty<>(this, "left");

	public final Node getLeft() {
		return left.get();
	}

	public final void setLeft(Node value) {
		left.set(value);
	}

	public final ObjectProperty<Node> rightProperty() {
		return this.right;
	}	
	
	public final Node getRight() {
		return this.rightProperty().get();
	}

	public final void setRight(Node value) {
		this.rightProperty().set(value);
	}

	/**
	 * Starts as true, so the text is drawn as dots until the toggle button or setMaskedText turns
	 * masking off.
	 */
	private BooleanProperty maskedText =   new SimpleBooleanProperty(true);
	
	public boolean isMaskedText() {
		return maskedTextProperty().get();
	}

	public BooleanProperty maskedTextProperty() {
		return this.maskedText;
	}

	public void setMaskedText(boolean maskedText) {
		this.maskedTextProperty().set(maskedText);
	}

	/**
	 * copy text to the clipboard
	 */
	public void copy() {
		// Copies the real text, not the dots, whatever the mask state is.
		ClipboardUtils.setString(getText());
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		// RFXPasswordFieldSkin is abstract, and this anonymous subclass ties its left and right
		// properties to the control's own.
		return new RFXPasswordFieldSkin(this) {
			@Override
			public ObjectProperty<Node> leftProperty() {
				return RFXPasswordField.this.leftProperty();
			}

			@Override
			public ObjectProperty<Node> rightProperty() {
				return RFXPasswordField.this.rightProperty();
			}						
		};
	}	
	

	@Override
	public String getUserAgentStylesheet() {
		// The stylesheet is resolved from the classpath root each time the user-agent stylesheet
		// is requested.
		return RFXPasswordField.class.getResource("/css/rfx-password-field.css").toExternalForm();
	}
}
