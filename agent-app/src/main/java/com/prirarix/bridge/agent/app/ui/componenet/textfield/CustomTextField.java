/*
 * A MaskTextField tagged with the custom-text-field CSS style class.
 */
package com.prirarix.bridge.agent.app.ui.componenet.textfield;

/**
 * 带掩码的文本框，作为自定义文本框的基类
 */
public class CustomTextField extends MaskTextField {

	public CustomTextField() {
		getStyleClass().add("custom-text-field");
	}
}
