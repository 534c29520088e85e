/*
 * Checked exception that getResponseDataFromInputStream throws for any read failure.
 */
package com.ralledor.utils.exception;

public class ReceiveTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReceiveTimeoutException(String message) {
		super(message);
	}
}
