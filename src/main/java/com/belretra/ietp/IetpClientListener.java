package com.belretra.ietp;

/**
 * Receives the asynchronous results of an IetpClient: data replies and error codes.
 */
public interface IetpClientListener {

	/**
	 * @param appData the object given to sendData for this reply's data id, or null.
	 * @param data the reply's payload.
	 */
	void onReceivedData(Object appData, byte[] data);

	/**
	 * @param errorCode IetpClient.ERROR_SOCKET, ERROR_CLIENT_ID, ERROR_VERSION or ERROR_MOUSE_DEVICE.
	 */
	void onReceivedError(byte errorCode);
}
