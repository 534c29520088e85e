/*
 * Checked exception that checkAbortedOnConnecting throws once a request is aborted.
 */
package com.ralledor.utils.exception;

public class ConnectAbortException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectAbortException(String message) {
		super(message);
	}
}
