/*
 * Drives IetpClient and IetpSocketClient the way callers do: registering with the SetTopBox that
 * LibraryBox starts, pairing data replies with their appData, reporting an unknown client,
 * answering or timing out mouse-status requests, and sending on a swapped socket. The listener
 * turns each callback into a string on the blocking queue heard, because replies are read off the
 * test thread, and heard() waits for the next one. replyRules feeds hand-built reply frames
 * through a pipe instead, one byte per read.
 */
package com.belretra.ietp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belretra.ietp.exception.IetpTimeoutException;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.SetTopBox;

/** IetpClient as its callers use it, against the box stand-in. */
public class IetpClientTest {

	private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private final IetpClientListener listener = new IetpClientListener() {
		public void onReceivedData(Object appData, byte[] data) {
			heard.add(appData + " " + new String(data));
		}

		public void onReceivedError(byte errorCode) {
			heard.add("error " + errorCode);
		}
	};

	/**
	 * Returns null after 2 s with nothing heard, so a missing callback fails the comparison
	 * instead of hanging.
	 */
	private String heard() throws InterruptedException {
		return heard.poll(2, TimeUnit.SECONDS);
	}

	/** A socket client registered with the box, listened to. */
	private IetpSocketClient registered() throws Exception {
		// Registering needs no client info; the id it returns, with the same key, becomes the
		// client info for the frames that follow.
		IetpSocketClient client = new IetpSocketClient(new Socket("127.0.0.1", LibraryBox.PORT), null);
		client.setResponseTimeout(2000);
		int id = client.register(LibraryBox.hint(), LibraryBox.key()).getClientId();
		assertTrue(id > 0);
		client.setClientInfo(new IetpClientInfo(id, LibraryBox.key()));
		client.setIetpClientListener(listener);
		return client;
	}

	@Test
	public void dataRepliesReachTheListenerWithTheirAppData() throws Exception {
		LibraryBox.get();
		IetpSocketClient client = registered();
		client.sendData("{\"q\":1}".getBytes(), "first");
		assertEquals("first {\"q\":1}", heard());
		// A second send gets its own data id, so its reply is paired with "second", not "first".
		client.sendData("{\"q\":2}".getBytes(), "second");
		assertEquals("second {\"q\":2}", heard());
	}

	@Test
	public void unknownClientIdReachesTheListenerAsError2() throws Exception {
		LibraryBox.get();
		// Id 9999 was never registered, so the box's error reply reaches the listener as
		// ERROR_CLIENT_ID.
		IetpSocketClient client = new IetpSocketClient(new Socket("127.0.0.1", LibraryBox.PORT), new IetpClientInfo(9999, LibraryBox.key()));
		client.setIetpClientListener(listener);
		client.sendKeyEvent(10);
		assertEquals("error " + IetpClient.ERROR_CLIENT_ID, heard());
	}

	@Test
	public void mouseStatusIsAnsweredOrTimesOut() throws Exception {
		SetTopBox box = LibraryBox.get();
		IetpSocketClient client = registered();
		assertTrue(client.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT).isSucceeded());
		// A silent box never answers, so with a 300 ms timeout the wait ends in
		// IetpTimeoutException; finally resets silent because the box is shared by every test.
		box.silent = true;
		client.setResponseTimeout(300);
		try {
			client.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_DISCONNECT);
			fail("no timeout");
		} catch (IetpTimeoutException expected) {
			// the box did not answer
		} finally {
			box.silent = false;
		}
	}

	@Test
	public void framesFlowOnTheNewSocketAfterASwap() throws Exception {
		SetTopBox box = LibraryBox.get();
		IetpSocketClient client = registered();
		// Clears the register the box has already seen, so next() returns the key sent on the new
		// socket.
		box.forgetSeen();
		Socket second = new Socket("127.0.0.1", LibraryBox.PORT);
		client.setSocket(second);
		client.sendKeyEvent(38);
		assertEquals("key 38", box.next(2000));
		assertTrue(client.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT).isSucceeded());
	}

	@Test
	public void replyRules() throws Exception {
		byte[] key = { 0x21 };
		byte[] data = { 0x41, 0, 1, 0, 1, 'y' };
		// The type byte stays plain; data id 1, length 1 and 'y' are encrypted with the one-byte
		// key, and the 0, 6 written before it is the frame length.
		Utils.encryptData(data, key, 1, 5);
		PipedOutputStream replies = new PipedOutputStream();
		// frames reach the client a byte at a time
		InputStream in = new PipedInputStream(replies) {
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				// At most one byte per read, so the client has to build each frame from many
				// partial reads.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		// the peer answers the data frame before the write returns
		OutputStream out = new OutputStream() {
			public void write(int b) {
			}

			// The reply is in the pipe before write returns, and write then holds sendData for 300
			// ms more, so the client can read the answer before sendData has finished and must
			// still pair it with "app".
			public void write(byte[] b, int off, int len) throws IOException {
				replies.write(new byte[] { 0, 6 });
				replies.write(data);
				replies.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		};
		IetpClient client = new IetpClient(in, out, new IetpClientInfo(3, key));
		client.setIetpClientListener(listener);
		client.sendData(new byte[] { 'x' }, "app");
		replies.write(new byte[] { 0, 6 });
		replies.write(data); // the same data id again: its appData was handed out already
		replies.write(new byte[] { 0, 0 }); // empty frame: dropped
		replies.write(new byte[] { 0, 2, 0x3F, 3 ^ 0x21 }); // codes past 2 are encrypted
		replies.write(new byte[] { 0, 2, 0x3F, 1 }); // codes 1 and 2 are not
		replies.write(new byte[] { 0, 9, 0x3F }); // truncated, then the stream ends: the socket is dropped
		replies.flush();
		assertEquals("app y", heard());
		assertEquals("null y", heard());
		assertEquals("error 3", heard());
		assertEquals("error 1", heard());
		// Closing the pipe ends the stream inside the truncated frame, which the listener hears as
		// a second error 1.
		replies.close();
		assertEquals("error 1", heard());
	}
}
