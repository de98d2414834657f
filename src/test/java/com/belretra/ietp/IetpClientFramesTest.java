/*
 * Checks byte by byte what IetpClient writes for key, mouse, text, data and register requests, and
 * how it reads register replies. Each client writes into sent and reads from a pipe fed through
 * replies. A test notes sent.size() before a call so that frame() can cut out just that call's
 * frame and decrypt it with KEY, and header() then checks the fields every frame shares. Register
 * replies are written from a background thread.
 */
package com.belretra.ietp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belretra.ietp.result.IetpRegisterResult;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The frames IetpClient writes and the register replies it reads, byte by byte. */
public class IetpClientFramesTest {

	private static final byte[] KEY = { 0x11, 0x22, 0x33 };
	/**
	 * Collects every frame the client writes, in order, and is never reset, so each later frame is
	 * found by the offset taken before its call.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final PipedOutputStream replies = new PipedOutputStream();

	private IetpClient client(IetpClientInfo info) throws Exception {
		return new IetpClient(new PipedInputStream(replies), sent, info);
	}

	/** The last frame written, with everything after the 8-byte request header decrypted. */
	private byte[] frame(int from) {
		byte[] frame = Arrays.copyOfRange(sent.toByteArray(), from, sent.size());
		// Only the 8-byte request header stays plain; everything after it is decrypted in place on
		// the copy, so sent keeps the bytes as they went out.
		Utils.decryptData(frame, KEY, 8, frame.length - 8);
		return frame;
	}

	/**
	 * Bytes 0 to 3 hold the client id big-endian, byte 5 the version, and bytes 6 and 7 the length
	 * after the header (11 for a 19-byte frame); decrypted bytes 8 to 11 repeat the id.
	 */
	private static void header(byte[] frame, int clientId, byte type) {
		assertEquals(clientId, (frame[0] << 24) | ((frame[1] & 0xFF) << 16) | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
		assertEquals(1, frame[5]); // version
		assertEquals(frame.length - 8, ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF));
		assertArrayEquals(Arrays.copyOfRange(frame, 0, 4), Arrays.copyOfRange(frame, 8, 12));
		assertEquals(type, frame[14]);
	}

	@Test
	public void eachEventIsFramedAndEncryptedAfterTheRequestHeader() throws Exception {
		IetpClient client = client(new IetpClientInfo(5, KEY));
		client.sendKeyEvent(602);
		byte[] key = frame(0);
		assertEquals(19, key.length);
		header(key, 5, (byte) 0x03);
		// 602 is 0x025A, so the four value bytes are 0, 0, 2, 0x5A, and 19 bytes is the 8-byte
		// header, 7 shared bytes and these 4.
		assertArrayEquals(new byte[] { 0, 0, 2, 0x5A }, Arrays.copyOfRange(key, 15, 19));
		assertTrue(sent.toByteArray()[15] != 0 || sent.toByteArray()[16] != 0x22); // encrypted on the wire

		int at = sent.size();
		client.sendMouseEvent((byte) 2, (byte) 0, (short) 3, (short) -4);
		byte[] mouse = frame(at);
		header(mouse, 5, (byte) 0x04);
		// The short -4 is two's complement 0xFFFC, written big-endian.
		assertArrayEquals(new byte[] { 2, 0, 0, 3, (byte) 0xFF, (byte) 0xFC }, Arrays.copyOfRange(mouse, 15, 21));

		at = sent.size();
		client.sendText("hé");
		byte[] text = frame(at);
		// é takes two bytes in UTF-8, so the text is 3 bytes: 8 + 7 + a 2-byte length + 3 = 20.
		assertEquals(20, text.length);
		header(text, 5, (byte) 0x40);
		assertEquals(3, text[16]);
		assertEquals("hé", new String(text, 17, 3, StandardCharsets.UTF_8));

		at = sent.size();
		client.sendData("{}".getBytes(), "app");
		byte[] data = frame(at);
		header(data, 5, (byte) 0x41);
		// Data id 1 and length 2 come before the payload; the appData object is not written.
		assertArrayEquals(new byte[] { 0, 1, 0, 2, '{', '}' }, Arrays.copyOfRange(data, 15, 21));
	}

	@Test
	public void registerSendsTheHintPlainAndEncryptedAndDecryptsTheLinkIdOnlyOnSuccess() throws Exception {
		IetpClient client = client(null);
		new Thread(() -> {
			try {
				byte[] id = { 0, 0, 1, 2 };
				// The link id goes out encrypted with KEY, and the client decrypts it on success.
				Utils.encryptData(id, KEY, 0, 4);
				Thread.sleep(200);
				replies.write(new byte[] { 0, 7, 5, 0, 0, id[0], id[1], id[2], id[3] });
				replies.flush();
				Thread.sleep(200);
				replies.write(new byte[] { 0, 7, 5, 1, 2, -1, -1, -1, -1 });
				replies.flush();
			} catch (Exception e) {
				// An AssertionError here ends only this thread; JUnit does not see it.
				throw new AssertionError(e);
			}
		}).start();
		byte[] hint = "abcdef".getBytes();
		IetpRegisterResult ok = client.register(hint, KEY);
		assertTrue(ok.isSucceeded());
		assertEquals("abcdef", new String(hint)); // the caller's hint stays plain
		// The decrypted id bytes 0, 0, 1, 2 read big-endian as 258.
		assertEquals(258, ok.getClientId());

		byte[] frame = sent.toByteArray();
		// With no client info the frame is not encrypted after its header: the hint appears twice,
		// each after a two-byte length, plain from byte 17 and encrypted from byte 25.
		assertEquals(8 + 7 + 2 + 6 + 2 + 6, frame.length);
		assertEquals(-1, frame[0]);
		assertEquals(0x05, frame[14]);
		assertEquals("abcdef", new String(frame, 17, 6));
		byte[] encrypted = Arrays.copyOfRange(frame, 25, 31);
		Utils.decryptData(encrypted, KEY, 0, 6);
		assertEquals("abcdef", new String(encrypted));

		IetpRegisterResult refused = client.register(hint, KEY);
		assertFalse(refused.isSucceeded());
		// The second reply carries status 1 and code 2, so the result reports code 2 and id -1.
		assertEquals(2, refused.getErrorCode());
		assertEquals(-1, refused.getClientId());
	}
}
