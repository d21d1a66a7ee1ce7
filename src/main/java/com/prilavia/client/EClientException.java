package com.prilavia.client;

/**
 * Unchecked exception thrown by the client for every failure it reports to its caller.
 */
public class EClientException extends RuntimeException {

	public EClientException(String message) {
		super(message);
	}

	public EClientException(Throwable cause) {
		super(cause);
	}
}
