/*
 * Checked exception for failures in this client library, carrying a message, an underlying cause,
 * or both.
 */
package com.sap.xsa.core.instancemanager.client;

public class ImClientException extends Exception {

	private static final long serialVersionUID = -5465126539577449739L;

	public ImClientException(String message) {
		super(message);
	}

	public ImClientException(Throwable cause) {
		super(cause);
	}

	public ImClientException(String message, Throwable cause) {
		super(message, cause);
	}

}
