/*
 * Unregister outcome that adds a client id, set once in the constructor.
 */
package com.belretra.ietp.result;

public class IetpUnregisterResult extends IetpResult {
	private int clinetId;

	public IetpUnregisterResult(boolean succeeded, byte errorCode, int clinetId) {
		super(succeeded, errorCode);
		this.clinetId = clinetId;
	}

	public int getClientId() {
		return clinetId;
	}
}
