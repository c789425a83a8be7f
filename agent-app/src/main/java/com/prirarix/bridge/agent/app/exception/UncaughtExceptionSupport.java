/*
 * Constructing it replaces the JVM-wide default handler. Any uncaught throwable on any thread is
 * then logged under a random UUID, and an error dialog over the given pane shows that same UUID,
 * so a user report can be matched to the log.
 */
package com.prirarix.bridge.agent.app.exception;

import com.prirarix.bridge.agent.app.ui.componenet.dialog.Dialog;

import java.util.UUID;

import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持未捕捉异常
 */
public class UncaughtExceptionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(UncaughtExceptionSupport.class);

	public UncaughtExceptionSupport(StackPane parentPane) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable exp) {
				UUID errorId = UUID.randomUUID();
				LOGGER.error("未处理的异常, 错误码:" + errorId, exp);
				new Dialog(parentPane).error("操作失败，请联系400-0000000。错误码：\r\n" + errorId);
			}
		});		
	}
}
