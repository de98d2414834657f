/*
 * Tests IetpRequester's static request calls: full round trips to the SetTopBox through
 * LibraryBox.connection(), the asynchronous callback, the timeout, and how replies are parsed.
 * answering() builds a connection whose reply is fixed bytes handed out one per read. errorOf()
 * sends a key event as client 999 through it, checks that no data came back and returns the error
 * the requester set. With CLIENT's one-byte key 0x21, these tests write an encrypted byte as its
 * value XOR 0x21.
 */
package com.belretra.ietp.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.LibraryBox;
import com.belretra.ietp.event.IetpDataEvent;
import com.belretra.ietp.event.IetpKeyEvent;
import com.belretra.ietp.event.IetpRegisterEvent;
import com.belretra.ietp.event.IetpTextEvent;
import com.belretra.ietp.event.IetpUnregisterEvent;
import com.belretra.ietp.exception.IetpTimeoutException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.SetTopBox;

public class IetpRequesterTest {

	/** A connection to a peer whose whole answer is these bytes, one per read. */
	private static IetpConnection answering(int... values) {
		// Ints, so values such as 0x3F or 'x' ^ 0x21 need no casts; each is cut to a byte.
		byte[] reply = new byte[values.length];
		for (int i = 0; i < values.length; i++) reply[i] = (byte) values[i];
		return new IetpConnection() {
			public void connect() {}
			public void disconnect() {}
			public InputStream getInputStream() {
				// A new stream for each call, read at most one byte at a time, so every request
				// sees the whole reply from its first byte and has to assemble it from partial
				// reads.
				return new ByteArrayInputStream(reply) {
					public synchronized int read(byte[] b, int off, int len) {
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
			public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
		};
	}

	private static final IetpClientInfo CLIENT = new IetpClientInfo(999, new byte[] { 0x21 });

	private static byte errorOf(IetpConnection connection) throws IetpTimeoutException {
		IetpError error = new IetpError();
		assertNull(IetpRequester.sendSynchronousRequest(connection, new IetpRequest(new IetpKeyEvent(10), CLIENT), error, 2000));
		return error.getErrorCode();
	}

	private static int clientId(byte[] reply) {
		// Byte 0 of a register or unregister reply must be 0, and bytes 2 to 5 hold the client id
		// big-endian.
		assertEquals(0, reply[0]);
		return (reply[2] << 24) | ((reply[3] & 0xFF) << 16) | ((reply[4] & 0xFF) << 8) | (reply[5] & 0xFF);
	}

	@Test
	public void eachEventGetsItsReplyFromTheBox() throws Exception {
		SetTopBox box = LibraryBox.get();
		IetpConnection connection = LibraryBox.connection();
		byte[] hint = LibraryBox.hint();
		// Register and unregister go out with no client info; the hint and key travel inside the
		// event.
		byte[] registered = IetpRequester.sendSynchronousRequest(connection,
				new IetpRequest(new IetpRegisterEvent(hint, LibraryBox.key()), null), new IetpError(), 2000);
		int id = clientId(registered);
		assertTrue(id > 0);
		IetpClientInfo client = new IetpClientInfo(id, LibraryBox.key());

		// Preset to ERROR_SOCKET, so the check proves the requester wrote ERROR_NONE instead of
		// leaving the value as it was.
		IetpError error = new IetpError(IetpError.ERROR_SOCKET);
		assertNull(IetpRequester.sendSynchronousRequest(connection, new IetpRequest(new IetpKeyEvent(602), client), error, 2000));
		assertEquals(IetpError.ERROR_NONE, error.getErrorCode());
		error = new IetpError(IetpError.ERROR_SOCKET);
		assertNull(IetpRequester.sendSynchronousRequest(connection, new IetpRequest(new IetpTextEvent("hello"), client), error));
		assertEquals(IetpError.ERROR_NONE, error.getErrorCode());
		byte[] payload = IetpRequester.sendSynchronousRequest(connection,
				new IetpRequest(new IetpDataEvent("{\"q\":1}".getBytes()), client), new IetpError(), 2000);
		assertArrayEquals("{\"q\":1}".getBytes(), payload);
		byte[] unregistered = IetpRequester.sendSynchronousRequest(connection,
				new IetpRequest(new IetpUnregisterEvent(hint, LibraryBox.key()), null), new IetpError(), 2000);
		assertEquals(id, clientId(unregistered));
		// errorOf sends as client 999, an id the box never gave out.
		assertEquals(IetpError.ERROR_CLIENT_ID, errorOf(connection));

		// The box records each event in arrival order, so these match the requests above one for
		// one.
		assertEquals("register " + id, box.next(1000));
		assertEquals("key 602", box.next(1000));
		assertEquals("text hello", box.next(1000));
		assertEquals("data {\"q\":1}", box.next(1000));
		assertEquals("unregister " + id, box.next(1000));
	}

	@Test
	public void asynchronousRequestAnswersTheCallback() throws Exception {
		LibraryBox.get();
		CountDownLatch answered = new CountDownLatch(1);
		// A one-slot array lets the callback, which runs on another thread, hand its data back;
		// the latch bounds the wait to 2 s.
		byte[][] reply = new byte[1][];
		IetpRequester.sendAsynchronousRequest(LibraryBox.connection(),
				new IetpRequest(new IetpRegisterEvent(LibraryBox.hint(), LibraryBox.key()), null), (data, error) -> {
					reply[0] = data;
					answered.countDown();
				});
		assertTrue(answered.await(2, TimeUnit.SECONDS));
		assertTrue(clientId(reply[0]) > 0);
	}

	@Test
	public void noAnswerInTimeThrows() throws Exception {
		SetTopBox box = LibraryBox.get();
		// A silent box sends no reply, so the 300 ms wait throws; finally restores the shared box.
		box.silent = true;
		try {
			IetpRequester.sendSynchronousRequest(LibraryBox.connection(),
					new IetpRequest(new IetpRegisterEvent(LibraryBox.hint(), LibraryBox.key()), null), new IetpError(), 300);
			fail("no timeout");
		} catch (IetpTimeoutException expected) {
			// the box did not answer
		} finally {
			box.silent = false;
		}
	}

	@Test
	public void shortTruncatedOrUnknownRepliesAreSocketErrorsAndOnlyCodes1And2AreSentInPlain() throws Exception {
		// In order: an empty frame, an error frame with no code, a frame declared 4 long that ends
		// after 2 bytes, register and data replies too short for their fields, and no reply at
		// all; each gives ERROR_SOCKET.
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 0)));
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 1, 0x3F)));
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 4, 0x3F, 2)));
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 3, 0x05, 0, 0)));
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 3, 0x41, 0, 0)));
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering()));
		// Codes 1 and 2 are read as sent, code 3 only after XOR with the key.
		assertEquals(1, errorOf(answering(0, 2, 0x3F, 1)));
		assertEquals(2, errorOf(answering(0, 2, 0x3F, 2)));
		assertEquals(3, errorOf(answering(0, 2, 0x3F, 3 ^ 0x21)));
		// Data id 0 and length 2, but only the byte 'x' follows, so the payload is short.
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 6, 0x41, 0x21, 0x21, 0x21, 2 ^ 0x21, 'x' ^ 0x21)));
		// Data id 0 with length 0 is a valid empty reply: ERROR_NONE, and errorOf has already
		// checked that no data came back.
		assertEquals(IetpError.ERROR_NONE, errorOf(answering(0, 5, 0x41, 0x21, 0x21, 0x21, 0x21)));
		assertEquals(IetpError.ERROR_SOCKET, errorOf(answering(0, 1, 0x07)));
	}

	@Test
	public void synchronousRequestNeverMissesAnAnswerThatComesAtOnce() throws Exception {
		// Repeated 200 times because the reply is there at once, before the requester starts
		// waiting; every run must still read code 2 as ERROR_CLIENT_ID.
		for (int i = 0; i < 200; i++) {
			assertEquals(IetpError.ERROR_CLIENT_ID, errorOf(answering(0, 2, 0x3F, 2)));
		}
	}
}
