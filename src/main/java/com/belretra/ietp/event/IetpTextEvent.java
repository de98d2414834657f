/*
 * Encodes a string as UTF-8 and sends it as a text request, encrypted with the client's key and
 * prefixed by a 2-byte big-endian byte count.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class IetpTextEvent extends IetpEvent {
	private static final Log LOG = Log.createLog("IetpTextEvent");
	
	private final String text;

	public IetpTextEvent(String text) {
		super(IetpEvent.MSG_TEXT);
		this.text = text;
	}

	@Override
	protected byte[] getRequestMessage(int clientId) {
		if(text == null){
			LOG.printMsg("getRequestMessage() - text is null");
			// A null text yields no request, and sendRequestEvent then returns false.
			return null;
		}
		
		int index = 0;
		int mlen = 0;
		try{
			// Counts encoded bytes, not characters: "é" is one char but two UTF-8 bytes.
			mlen = text.getBytes("UTF-8").length;
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		// Header bytes, then 2 length bytes, then the text; "hi" gives 8 + 7 + 2 + 2 = 19.
		byte[] req = new byte[IetpEvent.REQUEST_HEADER_SIZE + IetpEvent.DATA_HEADER_SIZE + 2 + mlen];
		
		index = setHeader(clientId, req, index, req.length);

		req[index++] = (byte) ((mlen & 0xFF00) >> 8);
		req[index++] = (byte) (mlen & 0xFF);

		byte[] data = null;
		try{
			data = text.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		System.arraycopy(data, 0, req, index, mlen);
		
		return req;
	}

	@Override
	public boolean sendRequestEvent(OutputStream os, IetpClientInfo clientInfo) {
		if(clientInfo == null){
			LOG.printMsg("getRequestMessage() - client info is null");
			return false;
		}
		
		byte[] req = getRequestMessage(clientInfo.getClientId());
		
		return sendRequestEvent(os, req, clientInfo.getKey(), true);
	}
}
