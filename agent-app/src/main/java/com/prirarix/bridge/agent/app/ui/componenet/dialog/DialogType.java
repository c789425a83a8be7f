/*
 * Lists the three dialog kinds, each with the default title it carries.
 */
package com.prirarix.bridge.agent.app.ui.componenet.dialog;

/**
 * 弹窗类型，text 为未指定标题时的标题
 */
public enum DialogType {
	INFO("提示"),
	CONFIRM("确认"),
	PROGRESS("进度");

	private final String text;

	DialogType(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
