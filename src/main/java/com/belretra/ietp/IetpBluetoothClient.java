/*
 * Binds an IetpClient to an Android BluetoothSocket. The socket's streams feed the base client,
 * setBluetoothSocket closes the old socket before swapping in a new one, and closeSocket releases
 * the socket it holds.
 */
package com.belretra.ietp;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * The Class IetpBluetoothClient.
 */
public class IetpBluetoothClient extends IetpClient {

	private BluetoothSocket socket;
	
	public IetpBluetoothClient(BluetoothSocket socket, IetpClientInfo clientInfo) throws IOException {
		super(socket.getInputStream(), socket.getOutputStream(), clientInfo);
		this.socket = socket;
	}
	
	public void setBluetoothSocket(BluetoothSocket socket) throws IOException {
		// Closes and drops the previous socket before the new socket's streams are wired in.
		closeSocket();
		
		IetpSocket ietpSocket = new IetpSocket(socket.getInputStream(), socket.getOutputStream());
		setIetpSocket(ietpSocket);	
		this.socket = socket;
	}

	@Override
	protected void closeSocket() {
		if(socket != null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
