/*
 * Binds an IetpClient to a plain java.net.Socket. setSocket closes the current socket before
 * wrapping the new socket's streams, and closeSocket closes the socket and clears the field.
 */
package com.belretra.ietp;

import java.io.IOException;
import java.net.Socket;

/**
 * The Class IetpSocketClient.
 */
public class IetpSocketClient extends IetpClient {

	private Socket socket;
	
	public IetpSocketClient(Socket socket, IetpClientInfo clientInfo) throws IOException {
		super(socket.getInputStream(), socket.getOutputStream(), clientInfo);
		this.socket = socket;
	}
	
	public void setSocket(Socket socket) throws IOException {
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
			// Cleared so a repeated call does nothing, even when close threw.
			socket = null;
		}
	}
}
