/*
 * Checked exception carrying only a message, declared by every get and post.
 */
package com.ralledor.utils.exception;

public class ConnectTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectTimeoutException(String message) {
		super(message);
	}
}
