/*
 * Checked exception that carries only a message, with no cause.
 */
package com.prirarix.bridge.agent.app.exception;

public class BridgeException extends Exception {

	public BridgeException(String message) {
		super(message);
	}
}
