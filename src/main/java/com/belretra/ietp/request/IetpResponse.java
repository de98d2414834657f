package com.belretra.ietp.request;

/**
 * Receives the outcome of one IetpRequester request: the reply data, or an error.
 */
public interface IetpResponse {

	void response(byte[] data, IetpError error);
}
