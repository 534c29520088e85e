/*
 * Checked exception carrying only a message, declared by every get and post.
 */
package com.ralledor.utils.exception;

public class SendFailException extends Exception {
	private static final long serialVersionUID = 1L;

	public SendFailException(String message) {
		super(message);
	}
}
