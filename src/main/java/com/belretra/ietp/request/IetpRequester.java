/*
 * Sends one request over an IetpConnection on a new thread and turns the framed reply into either
 * data bytes or an IetpError. The worker connects, writes the event, reads a length header and
 * then the body, and decrypts the body with the client key unless its type is sent plain. It then
 * hands the result to an IetpResponse. With the asynchronous call the callback runs on the worker
 * thread. The synchronous call waits on a private response object that the worker notifies, then
 * copies its error code into the caller's IetpError.
 */
package com.belretra.ietp.request;

import com.belretra.ietp.Log;
import com.belretra.ietp.Utils;
import com.belretra.ietp.event.IetpEvent;
import com.belretra.ietp.event.IetpRegisterEvent;
import com.belretra.ietp.event.IetpUnregisterEvent;
import com.belretra.ietp.exception.IetpTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IetpRequester {

	private static final Log LOG = Log.createLog(IetpRequester.class.getSimpleName());

	/**
	 * Worker thread for a single request; wakeup tells it to call notifyAll on the response object
	 * so that a waiting synchronous caller resumes.
	 */
	private static class Requester extends Thread {
		private IetpConnection connection;
		private IetpRequest request;
		private IetpResponse response;
		private final boolean wakeup;

		public Requester(IetpConnection connection, IetpRequest request, IetpResponse response,
				boolean wakeup) {
			this.connection = connection;
			this.request = request;
			this.response = response;
			this.wakeup = wakeup;
		}

		@Override
		public void run() {
			LOG.printMsg("Requester - run");

			// Every exit path below disconnects, so the connection is released whether the
			// streams, the send or the reply fail.
			connection.connect();
			OutputStream os = connection.getOutputStream();
			if (os == null) {
				LOG.printMsg("Requester - output stream is null");
				response(null, new IetpError(IetpError.ERROR_SOCKET));

				connection.disconnect();
				return;
			}
			InputStream is = connection.getInputStream();
			if (is == null) {
				LOG.printMsg("Requester - input stream is null");
				response(null, new IetpError(IetpError.ERROR_SOCKET));

				connection.disconnect();
				return;
			}

			LOG.printMsg("Requester - sendRequestEvent");
			if (request.event.sendRequestEvent(os, request.clientInfo)) {
				receiveResponse(is);
			} else {
				response(null, new IetpError(IetpError.ERROR_SOCKET));
			}

			connection.disconnect();

			LOG.printMsg("Requester - end");
		}

		public void receiveResponse(InputStream is) {
			LOG.printMsg("receiveResponse()");
			// The header is read first, then exactly dataLen body bytes; byte 0 of the body is the
			// message type.
			byte[] buffer = new byte[IetpEvent.RESPONSE_HEADER];
			if (receiveData(is, buffer) == false) {
				LOG.printMsg("receiveResponse() - stop");
				response(null, new IetpError(IetpError.ERROR_SOCKET));
				return;
			}
			// The first two header bytes hold the body length, big-endian: 0x01 0x05 gives 261.
			int dataLen = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
			LOG.printMsg("receiveResponse() - dataLength = " + dataLen);
			// A zero length would leave no type byte, so it is reported as a socket error.
			if (dataLen < 1) {
				LOG.printMsg("receiveResponse() - data length is wrong");
				response(null, new IetpError(IetpError.ERROR_SOCKET));
				return;
			}
			buffer = new byte[dataLen];
			if (receiveData(is, buffer) == false) {
				LOG.printMsg("receiveResponse() - stop");
				response(null, new IetpError(IetpError.ERROR_SOCKET));
				return;
			}
			// A return code needs a second byte for the error code.
			if (buffer[0] == IetpEvent.MSG_RETURN_CODE && dataLen < 2) {
				LOG.printMsg("receiveResponse() - MSG_ERROR - length is wrong");
				response(null, new IetpError(IetpError.ERROR_SOCKET));
				return;
			}

			// return codes ERROR_SOCKET and ERROR_CLIENT_ID and register/unregister responses are
			// sent unencrypted
			boolean shouldDecrypt = false;
			// The test reads byte 1 as it arrived; when decryption runs, everything after the type
			// byte is decrypted, error code included.
			if (buffer[0] == IetpEvent.MSG_RETURN_CODE) {
				if (buffer[1] != IetpError.ERROR_SOCKET && buffer[1] != IetpError.ERROR_CLIENT_ID) {
					shouldDecrypt = true;
				}
			} else {
				if (buffer[0] != IetpEvent.MSG_REG
						&& buffer[0] != IetpEvent.MSG_UNREG) {
					shouldDecrypt = true;
				}
			}
			if (shouldDecrypt) {
				// Decrypts in place from offset 1, which keeps the type byte readable for the
				// switch below.
				Utils.decryptData(buffer, request.clientInfo.getKey(), 1, dataLen - 1);
			}

			LOG.printMsg("receiveResponse() - message type = " + Integer.toHexString(buffer[0]));

			switch (buffer[0]) {
			case IetpEvent.MSG_RETURN_CODE: // error
				response(null, new IetpError(buffer[1]));
				break;
			case IetpEvent.MSG_UNREG: // no break;
			case IetpEvent.MSG_REG:
				byte[] original = new byte[6];
				// The body must hold the type byte plus six bytes; a shorter body is a socket
				// error.
				if (buffer.length < 1 + original.length) {
					LOG.printMsg("receiveResponse() - MSG_REGISTER - length is wrong");
					response(null, new IetpError(IetpError.ERROR_SOCKET));
					break;
				}
				System.arraycopy(buffer, 1, original, 0, original.length);
				// The cast requires the request event to match the reply type: a MSG_REG reply
				// needs an IetpRegisterEvent and a MSG_UNREG reply an IetpUnregisterEvent,
				// otherwise a ClassCastException ends the worker thread.
				byte[] key = buffer[0] == IetpEvent.MSG_REG ? ((IetpRegisterEvent) request.event).key
						: ((IetpUnregisterEvent) request.event).key;
				// the client id is encrypted when the first byte is 0
				if (original[0] == 0) {
					Utils.decryptData(original, key, 2, 4);
				}
				// The six copied bytes, decrypted or not, are the successful data, and the error
				// stays null.
				response(original, null);
				break;
			// Key and text replies carry no data and are reported as ERROR_NONE with null data.
			case IetpEvent.MSG_KEY:
			case IetpEvent.MSG_TEXT:
				response(null, new IetpError());
				break;
			case IetpEvent.MSG_DATA:
				if (buffer.length < 5) {
					LOG.printMsg("receiveResponse() - MSG_DATA - length is wrong");
					response(null, new IetpError(IetpError.ERROR_SOCKET));
					break;
				}
				byte popup = buffer[1];
				byte category = buffer[2];
				// The body holds type, popup, category, then a big-endian payload size in bytes 3
				// and 4; a 12-byte body must give a size of 7.
				int payloadSize = ((buffer[3] & 0xFF) << 8) | (buffer[4] & 0xFF);
				// A positive size must equal the bytes after the 5-byte header, or the reply is a
				// socket error; a zero size is reported as ERROR_NONE with null data.
				if (payloadSize > 0) {
					if (payloadSize != buffer.length - 5) {
						LOG.printMsg("receiveResponse() - MSG_DATA - length is wrong");
						response(null, new IetpError(IetpError.ERROR_SOCKET));
						break;
					}
					byte[] payload = new byte[payloadSize];
					System.arraycopy(buffer, 5, payload, 0, payload.length);
					response(payload, null);
				} else {
					response(null, new IetpError());
				}
				break;
			default: // a type no request is answered with
				response(null, new IetpError(IetpError.ERROR_SOCKET));
				break;
			}
		}

		/**
		 * Data and error are stored through the callback before notifyAll, so the woken caller
		 * reads the final values; with a null response nothing is reported.
		 */
		private void response(byte[] data, IetpError error) {
			if (response != null) {
				response.response(data, error);
				if (wakeup) {
					synchronized (response) {
						response.notifyAll();
					}
				}
			}
		}

		/**
		 * Reads until the buffer is full, as a reply may arrive in several pieces. End of stream
		 * before that or an IOException counts as failure.
		 */
		private boolean receiveData(InputStream is, byte[] buffer) {
			int nread = -1;
			try {
				int read = 0;
				// A 4-byte buffer filled by reads of 3 and then 1 bytes returns true; end of
				// stream after 3 bytes returns false.
				while (read < buffer.length && (nread = is.read(buffer, read, buffer.length - read)) != -1) {
					read += nread;
				}
				nread = read == buffer.length ? read : -1;
			} catch (IOException e) {
				LOG.printEx(e);
			}
			return nread != -1;
		}
	}

	/**
	 * Returns at once; the outcome reaches the callback on the worker thread.
	 */
	public static void sendAsynchronousRequest(IetpConnection connection, IetpRequest request,
			IetpResponse response) {
		LOG.printMsg("sendAsynchronousRequest()");
		new Requester(connection, request, response, false).start();
	}

	/**
	 * Stores the last reported data and error for the synchronous caller, which reads them after
	 * its wait ends.
	 */
	private static class IetpResponseImpl implements IetpResponse {
		private byte[] data;
		private IetpError error;

		@Override
		public void response(byte[] data, IetpError error) {
			this.data = data;
			this.error = error;
		}
	}

	/**
	 * A timeout of 0 takes the plain wait branch with no time limit; the result is null on
	 * failure.
	 */
	public static byte[] sendSynchronousRequest(IetpConnection connection, IetpRequest request,
			IetpError error) {
		try {
			return sendSynchronousRequest(connection, request, error, 0);
		} catch (IetpTimeoutException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] sendSynchronousRequest(IetpConnection connection, IetpRequest request,
			IetpError error, long timeout) throws IetpTimeoutException {
		LOG.printMsg("sendSynchronousRequest()");
		IetpResponseImpl response = new IetpResponseImpl();

		synchronized (response) {
			// Started while the lock is held, so the worker's notify cannot come before the wait.
			new Requester(connection, request, response, true).start();
			try {
				LOG.printMsg("sendSynchronousRequest() - wait for response");
				if (timeout > 0) {
					long startTime = System.nanoTime();
					// wait returns on a notify or when the limit passes, and the measured
					// nanoseconds decide which; a timeout of 500 gives a limit of 500,000,000 ns.
					response.wait(timeout);
					long elapsedTime = System.nanoTime() - startTime;
					if (elapsedTime > timeout * 1000000) {
						LOG.printMsg("elapsed time = " + elapsedTime + "(ns) , timeout = " + timeout
								+ "(ms)");
						throw new IetpTimeoutException("Resposne time out (" + timeout + ")");
					}
				} else {
					response.wait();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the method then goes on and returns whatever the
				// worker has stored so far, possibly null.
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		byte[] data = response.data;
		// The error is copied only when data is null, so on success the caller's IetpError is left
		// unchanged; a MSG_KEY reply gives null data with ERROR_NONE.
		if (data == null) {
			if (error != null && response.error != null) {
				error.setErrorCode(response.error.getErrorCode());
			}
		}

		return data;
	}

}
