/*
 * Checked exception carrying only a message, declared by every get and post.
 */
package com.ralledor.utils.exception;

public class SendTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public SendTimeoutException(String message) {
		super(message);
	}
}
