/*
 * Checked exception carrying only a message, declared by every get and post.
 */
package com.ralledor.utils.exception;

public class ReceiveFailException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReceiveFailException(String message) {
		super(message);
	}
}
