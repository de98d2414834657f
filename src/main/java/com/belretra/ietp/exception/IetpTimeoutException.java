package com.belretra.ietp.exception;

/**
 * Thrown when the server does not answer within the response timeout.
 */
public class IetpTimeoutException extends Exception {

	public IetpTimeoutException(String message) {
		super(message);
	}
}
