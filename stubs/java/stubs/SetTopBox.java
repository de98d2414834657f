package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the set-top box (a device): speaks the frames of com.belretra.ietp over its TCP
 * connections on port 8000 (the tunnel's, and under Robolectric the Bluetooth socket's, relayed
 * there by the tests' ShadowBoxDevice). Register and unregister
 * get a client id, key, mouse, text and data frames are decrypted with that client's key and
 * printed, mouse status, keys, text and data are answered, and a client id it doesn't know gets
 * the return code 0x3F 0x02.
 */
public class SetTopBox {

	/** client id -> key */
	private final Map<Integer, byte[]> clients = new HashMap<>();
	private int nextClientId = 1;
	private final CopyOnWriteArrayList<Closeable> links = new CopyOnWriteArrayList<>();
	/** What the box saw, in order, as printed: "key 602", "text hello", "mouse 2 0 3 -4", ... */
	private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
	/** When set, registration is refused with this error code. */
	public volatile int refuseRegistration;
	/** When set, frames are read but not answered. */
	public volatile boolean silent;
	private ServerSocket server;

	public void start(String address, int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(address));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					links.add(socket);
					serveInBackground(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException e) {
					// closed
				}
			}
		}, "box-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		server.close();
		dropConnections();
	}

	/** Forgets every client id, as a restarted box does. */
	public synchronized void forgetClients() {
		clients.clear();
		nextClientId = 1;
	}

	public void dropConnections() {
		for (Closeable link : links) {
			try {
				link.close();
			} catch (IOException e) {
				// already closed
			}
		}
		links.clear();
	}

	/** The next thing the box saw, or null after the timeout. */
	public String next(long millis) throws InterruptedException {
		return seen.poll(millis, TimeUnit.MILLISECONDS);
	}

	public void forgetSeen() {
		seen.clear();
	}

	private void serveInBackground(InputStream in, OutputStream out) {
		Thread thread = new Thread(() -> {
			try {
				serve(in, out);
			} catch (IOException e) {
				// link closed
			}
		}, "box-link");
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads frames until the stream ends. */
	private void serve(InputStream input, OutputStream out) throws IOException {
		DataInputStream in = new DataInputStream(input);
		while (true) {
			byte[] header = new byte[8];
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return;
			}
			int clientId = int32(header, 0);
			byte[] body = new byte[((header[6] & 0xFF) << 8) | (header[7] & 0xFF)];
			in.readFully(body);
			byte[] reply = clientId == -1 ? registration(body) : event(clientId, body);
			if (reply != null && !silent) {
				synchronized (out) {
					out.write(new byte[] { (byte) (reply.length >> 8), (byte) reply.length });
					out.write(reply);
					out.flush();
				}
			}
		}
	}

	/** Register (5) or unregister (6): hint in plain, then the hint encrypted with the key. */
	private synchronized byte[] registration(byte[] body) {
		byte type = body[6];
		int hintLength = ((body[7] & 0xFF) << 8) | (body[8] & 0xFF);
		byte[] hint = new byte[hintLength];
		System.arraycopy(body, 9, hint, 0, hintLength);
		// the key is every second byte of the hint
		byte[] key = new byte[hintLength / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = hint[i * 2];
		}
		byte[] encrypted = new byte[hintLength];
		System.arraycopy(body, 9 + hintLength + 2, encrypted, 0, hintLength);
		xor(encrypted, key, 0);
		Integer id = null;
		for (Map.Entry<Integer, byte[]> client : clients.entrySet()) {
			if (Arrays.equals(client.getValue(), key)) id = client.getKey();
		}
		int error = 0;
		if (key.length == 0 || !Arrays.equals(encrypted, hint)) {
			error = 2;
		} else if (type == 5 && refuseRegistration != 0) {
			error = refuseRegistration;
		} else if (type == 5) {
			id = nextClientId++;
			clients.put(id, key);
		} else if (id == null) {
			error = 2;
		} else {
			clients.remove(id);
		}
		record((type == 5 ? "register " : "unregister ") + (error == 0 ? id : "refused " + error));
		if (error != 0) {
			return new byte[] { type, 1, (byte) error, -1, -1, -1, -1 };
		}
		byte[] reply = { type, 0, 0, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) (int) id };
		xor(reply, key, 3);
		return reply;
	}

	private byte[] event(int clientId, byte[] body) {
		byte[] key;
		synchronized (this) {
			key = clients.get(clientId);
		}
		if (key == null) {
			record("unknown client " + clientId);
			return new byte[] { 0x3F, 0x02 };
		}
		xor(body, key, 0);
		byte type = body[6];
		byte[] reply;
		switch (type) {
		case 0x03:
			record("key " + int32(body, 7));
			reply = new byte[] { 0x03 };
			break;
		case 0x04:
			record("mouse " + body[7] + " " + body[8] + " " + (short) int16(body, 9) + " " + (short) int16(body, 11));
			return null;
		case 0x07:
			record("mouse status " + (body[7] == 1 ? "connect" : "disconnect"));
			reply = new byte[] { 0x07, 0, body[7] };
			break;
		case 0x40:
			record("text " + new String(body, 9, int16(body, 7), StandardCharsets.UTF_8));
			reply = new byte[] { 0x40 };
			break;
		case 0x41: {
			// id (or popup and category) at 7..8, length at 9..10, payload from 11: echoed back
			int length = int16(body, 9);
			record("data " + new String(body, 11, length, StandardCharsets.UTF_8));
			reply = new byte[5 + length];
			reply[0] = 0x41;
			System.arraycopy(body, 7, reply, 1, 4 + length);
			break;
		}
		default:
			record("unknown type " + type);
			return null;
		}
		xor(reply, key, 1);
		return reply;
	}

	private void record(String event) {
		System.out.println("[box] " + event);
		seen.add(event);
	}

	private static void xor(byte[] data, byte[] key, int from) {
		for (int i = from; i < data.length; i++) {
			data[i] ^= key[(i - from) % key.length];
		}
	}

	private static int int16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static int int32(byte[] b, int i) {
		return (int16(b, i) << 16) | int16(b, i + 2);
	}
}
