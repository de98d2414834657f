/*
 * Builds an unregister request in the same shape as registration: the hint twice, with only the
 * second copy XORed with the supplied key and the rest of the body left plain.
 */
package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;
import com.belretra.ietp.Utils;

import java.io.OutputStream;

public class IetpUnregisterEvent extends IetpEvent {
	private static final Log LOG = Log.createLog("IetpUnregisterEvent");
	
	public final byte[] hint;
	public final byte[] key;

	public IetpUnregisterEvent(byte[] hint, byte[] key) {
		super(IetpEvent.MSG_UNREG);
		this.hint = hint;
		this.key = key;
	}

	@Override
	protected byte[] getRequestMessage(int clientId) {
		int index = 0;
		int mlen = hint.length;
		byte[] req = new byte[IetpEvent.REQUEST_HEADER_SIZE + IetpEvent.DATA_HEADER_SIZE + 2 + mlen + 2 + mlen];
		
		index = setHeader(clientId, req, index, req.length);

		byte mlen1 = (byte)((mlen & 0xFF00) >> 8);
		byte mlen2 = (byte)(mlen&0xFF);
		req[index++] = mlen1;
		req[index++] = mlen2;
		
		System.arraycopy(hint, 0, req, index, mlen);
		index += mlen;
		
		req[index++] = mlen1;
		req[index++] = mlen2;
		
		System.arraycopy(hint, 0, req, index, mlen);
		// The key restarts at its first byte for this copy, because encryptData counts key
		// positions from the start of the region.
		Utils.encryptData(req, key, index, mlen);

		return req;
	}
	
	@Override
	public boolean sendRequestEvent(OutputStream os, IetpClientInfo clientInfo) {
		// Uses client id -1 and ignores clientInfo; the final false skips encrypting the bytes
		// after the request header.
		byte[] req = getRequestMessage(-1);
		return sendRequestEvent(os, req, key, false);
	}
}
