/*
 * Checked exception for failed key store reads and failed download file writes.
 */
package com.ralledor.utils.exception;

public class FileIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileIOException(String message) {
		super(message);
	}
}
