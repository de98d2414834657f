package com.belretra.ietp.event;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.Log;
import com.belretra.ietp.Utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Class IetpEvent.
 */
public abstract class IetpEvent {
	private static final Log LOG = Log.createLog("IetpEvent");
	
	/** message type : coordinates request. */
	public static final byte MSG_COORD_REQUEST = 0x00;
	
	/** message type : coordinates return. */
	public static final byte MSG_COORD_RESPONSE = 0x01;
	
	/** message type : setting update. */
	public static final byte MSG_SETTING = 0x02;
	
	/** message type : key code. */
	public static final byte MSG_KEY = 0x03;
	
	/** message type : mouse. */
	public static final byte MSG_MOUSE = 0x04;
	
	/** message type : register. */
	public static final byte MSG_REG = 0x05;
	
	/** message type : unregister. */
	public static final byte MSG_UNREG = 0x06;
	
	/** message type : mouse status. */
	public static final byte MSG_MOUSE_STATUS = 0x07;
	
	/** message type : text. */
	public static final byte MSG_TEXT = 0x40;
	
	/** message type : data. */
	public static final byte MSG_DATA = 0x41;
	
	/** message type : return code. */
	public static final byte MSG_RETURN_CODE = 0x3F;
	
	/** request header size. */
	public static final int REQUEST_HEADER_SIZE = 8;

	public static final int RESPONSE_HEADER = 2;
	
	/** request data header size for additional event. */
	public static final int DATA_HEADER_SIZE = 7;
	
	/** protocol version written in the request header. */
	public static final short VERSION = 0x0001;
	
	public final byte msgType;
	
	/**
	 * Instantiates a new ietp event.
	 *
	 */
	protected IetpEvent(byte msgType) {
		this.msgType = msgType;
	}
	
	/**
	 * Sets the request event header.
	 * @param id client id
	 * @param data : byte[]
	 * @param index int
	 * @param len int
	 * @return the int offset
	 */
	protected int setHeader(int id, byte[] data, int index, int len){
		int offset = index;
		Utils.setRequestHeader(id, VERSION, data, offset, len - REQUEST_HEADER_SIZE);
		offset += REQUEST_HEADER_SIZE;
		Utils.setDataHeader(id, 0, data, offset, msgType);
		offset += DATA_HEADER_SIZE;
		return offset;
	}
	
	protected boolean sendRequestEvent(OutputStream os, byte[] data, byte[] encKey, boolean isEncryption){
		if(os == null){
			LOG.printMsg("sendRequestEvent() - output stream is null");
			return false;
		}
		
		if(data == null || data.length == 0){
			LOG.printMsg("sendRequestEvent() - data is " + (data == null ? "null" : "empty"));
			return false;
		}
		
		LOG.printMsg("sendRequestEvent() - encrypt = " + isEncryption);
		
		if(isEncryption){
			StringBuffer b = new StringBuffer();
			for(int i=0; i<data.length;i++){
				String hex = Integer.toHexString(data[i] & 0xFF);
				if(hex.length() == 1){
					b.append("0");
					b.append(hex);
				} else {
					b.append(hex);
				}
				b.append(" ");
			}
			LOG.printMsg("sendRequestEvent() - before encrypt data");
			LOG.printMsg(b.toString());
			
			Utils.encryptData(data, encKey, REQUEST_HEADER_SIZE, data.length - REQUEST_HEADER_SIZE);
		}
		
		try{
			StringBuffer b = new StringBuffer();
			for(int i=0; i<data.length;i++){
				String hex = Integer.toHexString(data[i] & 0xFF);
				if(hex.length() == 1){
					b.append("0");
					b.append(hex);
				} else {
					b.append(hex);
				}
				b.append(" ");
			}
			LOG.printMsg("sendRequestEvent() - data");
			LOG.printMsg(b.toString());
			
			os.write(data);
			os.flush();
		}catch(IOException e){
			LOG.printEx(e);
			return false;
		}
		
		return true;
	}
	
	
	protected abstract byte[] getRequestMessage(int clientId);
	
	public abstract boolean sendRequestEvent(OutputStream os, IetpClientInfo clientInfo);
}
