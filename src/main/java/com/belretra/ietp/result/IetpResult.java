/*
 * Immutable outcome of an operation: a success flag plus a byte error code, both fixed at
 * construction.
 */
package com.belretra.ietp.result;

public class IetpResult {
	private boolean succeeded;
	private byte errorCode;

	public IetpResult(boolean succeeded, byte errorCode) {
		this.succeeded = succeeded;
		this.errorCode = errorCode;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public byte getErrorCode() {
		return errorCode;
	}
}
