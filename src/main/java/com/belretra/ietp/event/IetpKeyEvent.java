/*
 * Builds a key-code request with the 4-byte code after the two headers and sends it encrypted with
 * the client's key.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;

import java.io.OutputStream;

public class IetpKeyEvent extends IetpEvent {
	private static final Log LOG = Log.createLog("IetpKeyEvent");
	
	private final int keyCode;

	public IetpKeyEvent(int keyCode) {
		super(IetpEvent.MSG_KEY);
		this.keyCode = keyCode;
	}

	@Override
	protected byte[] getRequestMessage(int clientId) {
		int index = 0;
		int mlen = 4;
		// Always 19 bytes: 8 + 7 header bytes plus the 4-byte code.
		byte[] req = new byte[IetpEvent.REQUEST_HEADER_SIZE + IetpEvent.DATA_HEADER_SIZE + mlen];
		
		index = setHeader(clientId, req, index, req.length);

		// Big-endian: key code 0x0102 is written as 00 00 01 02.
		req[index++] = (byte) ((keyCode & 0xFF000000) >> 24);
		req[index++] = (byte) ((keyCode & 0xFF0000) >> 16);
		req[index++] = (byte) ((keyCode & 0xFF00) >> 8);
		req[index++] = (byte) (keyCode & 0xFF);

		return req;
	}
	
	@Override
	public boolean sendRequestEvent(OutputStream os, IetpClientInfo clientInfo) {
		if(clientInfo == null){
			LOG.printMsg("sendRequestEvent() - client info is null");
			return false;
		}
		
		// The client id goes into both headers; every byte after the first 8 is then encrypted.
		byte[] req = getRequestMessage(clientInfo.getClientId());
		
		return sendRequestEvent(os, req, clientInfo.getKey(), true);
	}
}
