package com.belretra.ietp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.belretra.ietp.request.IetpConnection;

import stubs.SetTopBox;

/** The box stand-in for the library's callers, on port 8001 of this machine, started once. */
public class LibraryBox {

	public static final int PORT = 8001;
	private static final String HINT = "0123456789abcdef";
	private static SetTopBox box;

	public static synchronized SetTopBox get() throws IOException {
		if (box == null) {
			box = new SetTopBox();
			box.start("127.0.0.1", PORT);
		}
		box.silent = false;
		box.forgetSeen();
		return box;
	}

	/** The hint util/IETP gives: the udid's bytes. */
	public static byte[] hint() {
		return HINT.getBytes();
	}

	/** The key util/IETP derives from a hint: every second byte. */
	public static byte[] key() {
		byte[] key = new byte[HINT.length() / 2];
		for (int i = 0; i < key.length; i++) key[i] = (byte) HINT.charAt(i * 2);
		return key;
	}

	/** A caller's connection: a new socket to the box for each request. */
	public static IetpConnection connection() {
		return new IetpConnection() {
			private Socket socket;

			public void connect() {
				try {
					socket = new Socket("127.0.0.1", PORT);
				} catch (IOException e) {
					socket = null;
				}
			}

			public void disconnect() {
				try {
					if (socket != null) socket.close();
				} catch (IOException e) {
					// already closed
				}
			}

			public InputStream getInputStream() {
				try {
					return socket == null ? null : socket.getInputStream();
				} catch (IOException e) {
					return null;
				}
			}

			public OutputStream getOutputStream() {
				try {
					return socket == null ? null : socket.getOutputStream();
				} catch (IOException e) {
					return null;
				}
			}
		};
	}
}
