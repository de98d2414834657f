package com.belretra.ietp;

public class Utils {
	
	/**
	 * Sets the request event header.
	 * @param id client id
	 * @param version protocol version
	 * @param data
	 * @param offset
	 * @param mLen message length
	 */
	public static void setRequestHeader(int id, short version, byte[] data, int offset, int mLen){
		int index = offset;
		data[index++] = (byte)((0xFF000000 & id) >> 24);
		data[index++] = (byte)((0xFF0000&id) >> 16);
		data[index++] = (byte)((0xFF00&id) >> 8);
		data[index++] = (byte)((0xFF&id));
		data[index++] = (byte)((0xFF00&version) >> 8);
		data[index++] = (byte)((0xFF&version));
		data[index++] = (byte)((0xFF00&mLen) >> 8);
		data[index++] = (byte)((0xFF&mLen));
	}
	
	/**
	 * Sets the request event data header.
	 * @param id client id
	 * @param prevSeq previous sequence number; the new one is bumped if equal
	 * @param data
	 * @param offset
	 * @param mType message type
	 * @return the new sequence number
	 */
	public static int setDataHeader(int id, int prevSeq, byte[] data, int offset, byte mType){
		int index = offset;
		data[index++] = (byte)((0xFF000000 & id) >> 24);
		data[index++] = (byte)((0xFF0000&id) >> 16);
		data[index++] = (byte)((0xFF00&id) >> 8);
		data[index++] = (byte)((0xFF&id));
		
		long time = System.currentTimeMillis();
		int seqTemp1 = ((int)((time >>> 8L)&0xFFL));
		int seqTemp2 = ((int)(time&0xFFL));
		int seq = (seqTemp1 << 8 | seqTemp2);
		if(prevSeq == seq){
			seq += 1;
		}
		data[index++] = (byte)(((seq&0xFF00) >> 8) & 0xFF);
		data[index++] = (byte)((seq&0xFF) & 0xFF);
		data[index++] = mType;
		return seq;
	}
	
	/**
	 * Encrypt data.
	 * @param src
	 * @param key
	 * @param offset
	 * @param len
	 */
	public static void encryptData(byte[] src, byte[] key, int offset, int len){
		if(key == null || key.length == 0){
			return;
		}
		
		int kidx = 0;
		
		while(len > 0){
			if(kidx >= key.length){
				kidx = 0;
			}
			src[offset] ^= key[kidx];
			kidx++;
			offset++;
			len--;
		}
	}
	
	/**
	 * Decrypt data.
	 * @param src - byte[]
	 * @param key - byte[]
	 * @param offset - int
	 * @param len - int
	 */
	public static void decryptData(byte[] src, byte[] key, int offset, int len){
		if(key == null || key.length == 0){
			return;
		}
		
		int kidx = 0;
		
		while(len > 0){
			if(kidx >= key.length){
				kidx = 0;
			}
			src[offset] ^= key[kidx];
			kidx++;
			offset++;
			len--;
		}
	}
}
