/*
 * Wraps an arbitrary byte payload as a data-type request and sends it through the shared IetpEvent
 * send path, encrypted with the client's key.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;

import java.io.OutputStream;

public class IetpDataEvent extends IetpEvent {
	private static final Log LOG = Log.createLog("IetpDataEvent");
	private final byte[] data;
	
	public IetpDataEvent(byte[] data) {
		super(IetpEvent.MSG_DATA);
		this.data = data;
	}

	@Override
	protected byte[] getRequestMessage(int clientId) {
		if(data == null || data.length == 0) {
			LOG.printMsg("getRequestMessage() - data is not valid");
			// A null result makes sendRequestEvent return false without writing anything.
			return null;
		}
		
		int index = 0;
		int mlen = data.length;
		// Layout is an 8-byte request header, a 7-byte data header, two zero bytes, a 2-byte
		// big-endian length, then the payload; 10 bytes of data give a 29-byte request.
		byte[] req = new byte[IetpEvent.REQUEST_HEADER_SIZE + IetpEvent.DATA_HEADER_SIZE + mlen + 4];
		
		index = setHeader(clientId, req, index, req.length);
		
		req[index++] = 0;
		req[index++] = 0;
		
		req[index++] = (byte) ((mlen & 0xFF00) >> 8);
		req[index++] = (byte) (mlen & 0xFF);
		
		System.arraycopy(data, 0, req, index, mlen);
		
		return req;
	}

	@Override
	public boolean sendRequestEvent(OutputStream os, IetpClientInfo clientInfo) {
		if(clientInfo == null){
			LOG.printMsg("getRequestMessage() - clientInfo is null");
			return false;
		}
		
		byte[] req = getRequestMessage(clientInfo.getClientId());
		
		return sendRequestEvent(os, req, clientInfo.getKey(), true);
	}
}
