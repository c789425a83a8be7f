package com.prirarix.bridge.agent.app.ui.componenet.loading;

/**
 * 加载遮罩，由 ControlsFX 的 MaskerPane 提供
 */
public class MaskerPane extends org.controlsfx.control.MaskerPane {
}
