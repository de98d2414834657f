/*
 * Holds a client id and the key used to encrypt that client's requests. A null or empty key is
 * rejected both at construction and on each later update.
 */
package com.belretra.ietp;

public class IetpClientInfo {
	
	private int clientId;
	
	/**
	 * Kept by reference, not copied, and getKey hands back this same array, so changes the caller
	 * makes to it show here.
	 */
	private byte[] key;
	
	private int keyLength;
	
	/**
	 * Instantiates a new ietp client info.
	 */
	public IetpClientInfo(int clientId, byte[] key) {
		setClientInfo(clientId, key);
	}
	
	/**
	 * Sets the client info.
	 */
	public void setClientInfo(int clientId, byte[] key) {
		if(key == null){
			throw new NullPointerException("key must not be null");
		}
		
		if(key.length == 0){
			throw new IllegalArgumentException("key length must be greater than 0");
		}

		this.clientId = clientId;
		this.key = key;
		this.keyLength = key.length;
	}

	/**
	 * Gets the client id.
	 */
	public int getClientId() {
		return clientId;
	}

	/**
	 * Gets the key.
	 */
	public byte[] getKey() {
		return key;
	}
	
	/**
	 * Gets the key.
	 */
	public byte getKey(int index) {
		return key[index];
	}

	/**
	 * Gets the key length.
	 */
	public int getKeyLength() {
		return keyLength;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("client id = ");
		buffer.append(clientId);
		buffer.append(" , key = { ");
		if(key != null) {
			for(int i=0; i<key.length; i++) {
				buffer.append("0x");
				// Masking with 0xFF prints a negative byte such as -1 as ff rather than ffffffff;
				// no leading zero is added, so 5 prints as 0x5.
				buffer.append(Integer.toHexString(key[i]&0xFF));
				buffer.append(" ");
			}
		} else {
			buffer.append(" null ");
		}
		buffer.append("}");
		
		return buffer.toString();
	}
}
