/*
 * Holds one byte error code, starting at ERROR_NONE, that the requester sets; a caller can pass an
 * instance in and read the code back once a request has finished.
 */
package com.belretra.ietp.request;

public class IetpError {

	public static final byte ERROR_NONE = 0;
	public static final byte ERROR_SOCKET = 1;
	public static final byte ERROR_CLIENT_ID = 2;
	public static final byte ERROR_VERSION = 3;
	public static final byte ERROR_TIMESTAMP = 4;
	public static final byte ERROR_MOUSE_STATUS = 5;

	public static final byte ERROR_OUT_OF_RESOURCE = 127;

	private byte errorCode = ERROR_NONE;

	public IetpError() {
	}

	public IetpError(byte errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorCode(byte errorCode) {
		this.errorCode = errorCode;
	}

	public byte getErrorCode() {
		return errorCode;
	}
}
