/*
 * Checked exception for a failed connection, also thrown by StatusCode for error statuses.
 */
package com.ralledor.utils.exception;

public class ConnectFailException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectFailException(String message) {
		super(message);
	}
}
