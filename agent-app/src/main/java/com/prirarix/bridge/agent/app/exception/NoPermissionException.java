package com.prirarix.bridge.agent.app.exception;

/**
 * Checked exception holding only a message; callers must catch or declare it.
 */
public class NoPermissionException extends Exception {

	public NoPermissionException(String message) {
		super(message);
	}
}
