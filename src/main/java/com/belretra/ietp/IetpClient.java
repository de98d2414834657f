package com.belretra.ietp;

import com.belretra.ietp.exception.IetpTimeoutException;
import com.belretra.ietp.result.IetpRegisterResult;
import com.belretra.ietp.result.IetpResult;
import com.belretra.ietp.result.IetpUnregisterResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * IETP client class.
 */
public class IetpClient {

	private static final Log LOG = Log.createLog("IetpClient");

	private static final int DATA_HEADER_SIZE = 7;

	/**
	 * IetpClientListener error code - connection error response from server.
	 */
	public static final byte ERROR_SOCKET = 0x01;
	/**
	 * IetpClientListener error code - client id error response from server.
	 */
	public static final byte ERROR_CLIENT_ID = 0x02;
	/**
	 * IetpClientListener error code - version error response from server.
	 */
	public static final byte ERROR_VERSION = 0x03;
	/**
	 * IetpClientListener error code - time stamp error response from server.
	 */
	private static final byte ERROR_TIMESTAMP = 0x04;
	/**
	 * mouse device error code.
	 */
	public static final byte ERROR_MOUSE_DEVICE = 0x05;
	/**
	 * out of resource error code.
	 */
	public static final byte ERROR_OUT_OF_RESOURCE = 0x7F;

	/**
	 * setting message type.
	 */
	private static final byte MSG_SETTING = 0x02;
	/**
	 * remote UI key event message type.
	 */
	private static final byte MSG_KEY = 0x03;
	/**
	 * remote UI mouse event message type.
	 */
	private static final byte MSG_MOUSE = 0x04;
	/**
	 * remote UI mouse status event message type.
	 */
	private static final byte MSG_MOUSE_STATUS = 0x07;
	/**
	 * register message type.
	 */
	private static final byte MSG_REG = 0x05;
	/**
	 * unregister message type.
	 */
	private static final byte MSG_UNREG = 0x06;
	/**
	 * remote UI text event message type.
	 */
	private static final byte MSG_TEXT = 0x40;
	/**
	 * user data message type.
	 */
	private static final byte MSG_DATA = 0x41;
	/**
	 * error code zero index message.
	 */
	private static final byte MSG_RETURN_CODE = (byte) 0x3F;

	/**
	 * mouse action : mouse left button pressed.
	 */
	private static final byte MOUSE_ACTION_PRESSED = 0;
	/**
	 * mouse action : mouse left button released.
	 */
	private static final byte MOUSE_ACTION_RELEASED = 0x01;
	/**
	 * mouse action : mouse moved.
	 */
	public static final byte MOUSE_ACTION_MOVED = 0x02;
	/**
	 * mouse action : mouse left button clicked.
	 */
	public static final byte MOUSE_ACTION_CLICKED = 0x03;
	/**
	 * mouse action : scroll up.
	 */
	public static final byte MOUSE_ACTION_SCROLL_UP = 0x04;
	/**
	 * mouse action : scroll down.
	 */
	public static final byte MOUSE_ACTION_SCROLL_DOWN = 0x05;
	/**
	 * mouse action : scroll left.
	 */
	public static final byte MOUSE_ACTION_SCROLL_LEFT = 0x06;
	/**
	 * mouse action : scroll right.
	 */
	public static final byte MOUSE_ACTION_SCROLL_RIGHT = 0x07;


	/**
	 * Mouse status : mouse disconnected.
	 */
	public static final byte MOUSE_STATUS_DISCONNECT = 0x00;
	/**
	 * Mouse status : mouse connected.
	 */
	public static final byte MOUSE_STATUS_CONNECT = 0x01;


	/**
	 * No buttons pressed.
	 */
	public static final byte MOUSE_CODE_NO_BUTTON = 0x00;
	/**
	 * Mouse left button pressed.
	 */
	public static final byte MOUSE_CODE_LEFT_BUTTON = 0x01;
	/**
	 * Mouse right button pressed.
	 */
	public static final byte MOUSE_CODE_RIGHT_BUTTON = 0x02;
	/**
	 * Mouse middle button pressed.
	 */
	public static final byte MOUSE_CODE_MIDDLE_BUTTON = 0x03;


	/**
	 * IETP Protocol Version
	 */
	private static final short VERSION = 1;
	private static final byte MSG_COORD_REQUEST = 0x00;
	private static final byte MSG_COORD_RESPONSE = 0x01;

	private static final int REQUEST_HEADER_SIZE = 8;

	private static final int RESPONSE_HEADER = 2;

	/**
	 * previous message time stamp
	 */
	private int prevTimeStamp = 0;

	/**
	 * client information
	 */
	private IetpClientInfo clientInfo;

	/**
	 * IETP application data <br>
	 * KEY : dataId, value : appData (Object)
	 */
	private HashMap<String, Object> appDataMap;

	/**
	 * delegate instance to receive async results in IETP
	 */
	private IetpClientListener listener;


	/**
	 * Data id for send data increases by one starting at one.
	 * It must be unique for outstanding send data.
	 */
	private short dataId = 0;

	/**
	 * Timeout millisecond
	 * 0 means unlimited
	 */
	private long responseTimeout = 0;


	private OutputStream os;

	private IetpSocket socket;

	private ReceiveThread receiveThread;
	
	private SyncLock syncLock;


	/**
	 * @param is
	 * @param os
	 * @param clientInfo
	 */
	public IetpClient(InputStream is, OutputStream os, IetpClientInfo clientInfo) {
		super();
		// clientInfo and listener are still null when the receive thread is created here.
		// setClientInfo then pushes the info into the thread, and a listener reaches it only
		// through setIetpClientListener.
		setIetpSocket(new IetpSocket(is, os));
		setClientInfo(clientInfo);
	}

	protected final class IetpSocket {

		private InputStream is;

		private OutputStream os;

		IetpSocket(InputStream is, OutputStream os) {
			this.is = is;
			this.os = os;
		}

		InputStream getInputStream() {
			return is;
		}

		OutputStream getOutputStream() {
			return os;
		}

		void close() {
			// Acts on the client's current socket, not necessarily this instance;
			// closeSocket(IetpSocket) calls it only when they are the same.
			closeSocket();
		}

	}

	/**
	 * set Input Stream and Output Stream.
	 * @param in Input Stream
	 * @param out Output Stream
	 */
	public void setStream(InputStream in, OutputStream out) {
		setIetpSocket(new IetpSocket(in, out));
	}

	/**
	 * close socket and destroy data receive thread.
	 */
	private void closeSocket(IetpSocket s) {
		LOG.printMsg("closeSocket() - close old socket");

		// forbidden to access this object
		synchronized (this) {
			// If the current socket has already been switched with the passed socket,
			// then it must not be closed.
			if (socket != s) {
				LOG.printMsg("closeSocket() - skip!");
				return;
			}

			// The receive thread is stopped first, which also wakes callers waiting for a reply,
			// before the streams are closed.
			if (receiveThread != null) {
				receiveThread.stopRun();
				receiveThread = null;
			}

			if (os != null) {
				os = null;
			}
	
			if (socket != null) {
				socket.close();
				// Must clear socket reference
				socket = null;
			}
		}
	}

	protected void setIetpSocket(IetpSocket newSocket) {
		LOG.printMsg("setIetpSocket() - socket = " + newSocket);

		synchronized (this) {
			// The old socket is closed before the new one is assigned, so closeSocket sees the old
			// socket. The whole swap runs under one monitor.
			closeSocket(socket);
	
			if (newSocket != null) {
				LOG.printMsg("setIetpSocket() - new socket");
				// init field variables
				os = newSocket.getOutputStream();
				// Each socket gets its own map and lock, so appData and waiting replies of the old
				// connection do not carry over.
				appDataMap = new HashMap<String, Object>();
				syncLock = new SyncLock();
				// data receive thread start with listener.
				receiveThread = new ReceiveThread(newSocket, clientInfo,
						appDataMap, syncLock, listener);
				receiveThread.start();
			}
			// in case of net error, set NULL socket.
			socket = newSocket;
		}
	}

	/**
	 * set the waiting time for receiving response message.
	 * Default is 0 which means indefinite time.
	 *
	 * @param responseTimeout timeout millisecond
	 */
	public void setResponseTimeout(long responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		LOG.printMsg("finalize()");

		// Stops the receive thread and closes the streams if the client is collected while still
		// connected.
		closeSocket(socket);

		super.finalize();
	}

	/**
	 * set client information
	 *
	 * @param clientInfo
	 */
	public void setClientInfo(IetpClientInfo clientInfo) {
		LOG.printMsg("setClientInfo() - clientInfo = " + clientInfo);

		this.clientInfo = clientInfo;
		if (receiveThread != null) {
			// The receive thread uses this info's key to decrypt later frames.
			receiveThread.setClientInfo(clientInfo);
		}
	}

	/**
	 * send key event.
	 *
	 * @param keyCode key code
	 */
	public void sendKeyEvent(int keyCode) {

		LOG.printMsg("sendKeyEvent() - keyCode = " + keyCode);

		if (clientInfo == null) {
			LOG.printMsg("sendKeyEvent() - clientInfo is null");
			throw new NullPointerException("client information must be set");
		}

		// magic number..
		int msgSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 4;
		// Layout: 8-byte request header, 7-byte data header, then the key code big-endian at
		// 15..18. Total 19 bytes; the length field gets 11, the bytes after the request header.
		byte[] requestData = new byte[msgSize];
		setRequestHeader(requestData, 0, msgSize - REQUEST_HEADER_SIZE);
		setDataHeader(requestData, REQUEST_HEADER_SIZE, MSG_KEY);
		// key code. magic number..
		requestData[15] = (byte) ((keyCode & 0xFF000000) >> 24);
		requestData[16] = (byte) ((keyCode & 0x00FF0000) >> 16);
		requestData[17] = (byte) ((keyCode & 0x0000FF00) >> 8);
		requestData[18] = (byte) (keyCode & 0x000000FF);

		// send request
		if (!sendRequestData(requestData, true)) {
			LOG.printMsg("sendKeyEvent() - send error");
		}
	}

	/**
	 * send mouse motion, click, drag drop event.
	 *
	 * @param mouseAction mouse action. <br>
	 * 					  MOUSE_ACTION_PRESSED : mouse left button pressed event
	 * 					  MOUSE_ACTION_RELEASED : mouse left button release event.
	 * 					  MOUSE_ACTION_MOVED : mouse moved event.
	 * 					  MOUSE_ACTION_CLICKED : mouse left button clicked.
	 * 					  MOUSE_ACTION_SCROLL_UP : scroll up.
	 * 					  MOUSE_ACTION_SCROLL_DOWN : scroll down.
	 * 					  MOUSE_ACTION_SCROLL_LEFT : scroll left.
	 * 					  MOUSE_ACTION_SCROLL_RIGHT : scroll right.
	 * @param pressedKey pressed key.
	 * 					 If more than one buttons are pressed simultaneously,
	 * 					 then this field is the sum of those values.
	 *
	 * @param xPos mouse x position. (0 ~ )
	 * @param yPos mouse y position. (0 ~ )
	 */
	public void sendMouseEvent(byte mouseAction, byte pressedKey, short xPos, short yPos) {

		LOG.printMsg("sendMouseEvent() - action = " + mouseAction
				+ " , code = " + pressedKey + " , x = " + xPos + " , y = " + yPos);

		if (clientInfo == null) {
			LOG.printMsg("sendMouseEvent() - clientInfo is null");
			throw new NullPointerException("client information must be set");
		}

		// magic number..
		int msgSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 6;
		// 21 bytes: action at 15, buttons at 16, x at 17..18 and y at 19..20, both big-endian.
		// Length field 13.
		byte[] requestData = new byte[msgSize];
		setRequestHeader(requestData, 0, msgSize - REQUEST_HEADER_SIZE);
		setDataHeader(requestData, REQUEST_HEADER_SIZE, MSG_MOUSE);
		requestData[15] = mouseAction;
		requestData[16] = pressedKey;
		requestData[17] = (byte) ((xPos & 0xFF00) >> 8);
		requestData[18] = (byte) (xPos & 0x00FF);
		requestData[19] = (byte) ((yPos & 0xFF00) >> 8);
		requestData[20] = (byte) (yPos & 0x00FF);

		if (!sendRequestData(requestData, true)) {
			LOG.printMsg("sendMouseEvent() - send error");
		}
	}

	/**
	 * send mouse status event.
	 *
	 * @param mouseStatus mouse status. <br>
	 * 					  MOUSE_STATUS_DISCONNECT : Disconnects mouse connection.
	 * 					  MOUSE_STATUS_CONNECT : make mouse flag ON.
	 * @return result of the request. return null : error case.
	 * @throws IetpTimeoutException
	 */
	public IetpResult sendMouseStatusEvent(byte mouseStatus) throws IetpTimeoutException {

		LOG.printMsg("sendMouseStatusEvent() - status = " + mouseStatus);

		if (clientInfo == null) {
			LOG.printMsg("sendMouseStatusEvent() - clientInfo is null");
			throw new NullPointerException("client information must be set");
		}

		// magic number..
		int msgSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 1;
		// 16 bytes with the status at 15; length field 8.
		byte[] requestData = new byte[msgSize];
		setRequestHeader(requestData, 0, msgSize - REQUEST_HEADER_SIZE);
		setDataHeader(requestData, REQUEST_HEADER_SIZE, MSG_MOUSE_STATUS);
		requestData[15] = mouseStatus;

		IetpResult result = null;

		// The lock is held from before the send until wait(), and the receive thread must take the
		// same lock to store the reply and notify. A reply therefore cannot slip in between send
		// and wait. Clearing data first keeps an older reply from being returned.
		synchronized (syncLock) {
			syncLock.setData(null);

			if (sendRequestData(requestData, true)) {

				try {
					long timeout = responseTimeout;
					LOG.printMsg("response time out = " + timeout);
					if (timeout > 0) {
						long startTime = System.nanoTime();
						// wait() also returns on stopRun or ERROR_SOCKET. Elapsed time is compared
						// in nanoseconds, for example 500 ms against 500,000,000 ns. An early wake
						// with no reply leaves data null and the method returns null.
						syncLock.wait(timeout);
						long elapsedTime = System.nanoTime() - startTime;
						if (elapsedTime > timeout * 1000000L) {
							LOG.printMsg("elapsed time = " + elapsedTime + "(ns)" + " , timeout = " + timeout + "(ms)");
							throw new IetpTimeoutException("Response time out (" + timeout + ")");
						}
					} else {
						syncLock.wait();
					}

					byte[] responseMsgs = syncLock.getData();

					// On failure, a connect request reports ERROR_OUT_OF_RESOURCE and a disconnect
					// request reports code 0.
					if (responseMsgs == null || responseMsgs.length != RESPONSE_HEADER) {
						return null;
					}

					if (responseMsgs[0] == 0x00) {
						result = new IetpResult(true, (byte) 0);
					} else {
						if (mouseStatus == MOUSE_STATUS_CONNECT) {
							result = new IetpResult(false, ERROR_OUT_OF_RESOURCE);
						} else {
							result = new IetpResult(false, (byte) 0);
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			} else {
				LOG.printMsg("sendMouseStatusEvent() - send error");
			}
		}

		return result;
	}

	/**
	 * send text event.
	 *
	 * @param text text which you want to send.
	 */
	public void sendText(String text) {

		LOG.printMsg("sendText() - text = " + text);

		if (text == null) {
			LOG.printMsg("sendText() - text is null or empty");
			return;
		}

		int textSize = 0;
		try {
			// The size counts UTF-8 bytes, not characters. "hé" is 3 bytes, giving a 20-byte frame
			// with length field 12.
			textSize = text.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// magic number..
		int msgSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + textSize;

		byte[] requestData = new byte[msgSize];
		setRequestHeader(requestData, 0, msgSize - REQUEST_HEADER_SIZE);
		setDataHeader(requestData, REQUEST_HEADER_SIZE, MSG_TEXT);
		requestData[15] = (byte) ((textSize & 0xFF00) >> 8);
		requestData[16] = (byte) (textSize & 0x00FF);
		// get text byte data
		byte[] textData = null;
		try {
			textData = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.arraycopy(textData, 0, requestData, REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2, textSize);

		if (!sendRequestData(requestData, true)) {
			LOG.printMsg("sendText() - send error");
		}
	}

	/**
	 * the dataId's max value is (2^15 - 1)
	 */
	private static final short MAX_DATAID = 0x7FFF;

	/**
	 * send user data.
	 *
	 * @param sendData byte array data to send.
	 * @param appData IetpClientListener parameter data.
	 */
	public void sendData(byte[] sendData, Object appData) {

		LOG.printMsg("sendData()");

		if (sendData == null || sendData.length == 0) {
			LOG.printMsg("sendData() - sendData is null or empty");
			return;
		}

		// The length goes into a two-byte field; 0x7FFF bytes is the largest accepted.
		if (sendData.length > MAX_DATAID) {
			LOG.printMsg("sendData() - data overflowed.");
			return;
		}

		// Make data ID.
		dataId++;
		if (dataId == MAX_DATAID) {
			dataId = 1;
		}

		int dataLegnth = sendData.length;

		// magic number..
		int msgSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 4 + dataLegnth;

		// Layout: id at 15..16, length at 17..18, payload from 19. A 10-byte payload gives 29
		// bytes.
		byte[] requestData = new byte[msgSize];
		setRequestHeader(requestData, 0, msgSize - REQUEST_HEADER_SIZE);
		setDataHeader(requestData, REQUEST_HEADER_SIZE, MSG_DATA);

		requestData[15] = (byte) ((dataId & 0xFF00) >> 8);
		requestData[16] = (byte) (dataId & 0x00FF);

		requestData[17] = (byte) ((dataLegnth & 0xFF00) >> 8);
		requestData[18] = (byte) (dataLegnth & 0x00FF);

		System.arraycopy(sendData, 0, requestData, REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 4, dataLegnth);

		// Stored before the write, so a reply that comes back at once finds it; a failed send
		// removes it again. The key is the decimal string of dataId, the same form
		// fireReceivedData removes, and both sides hold the map's lock.
		HashMap<String, Object> map = appDataMap;
		String key = String.valueOf(dataId);
		synchronized (map) {
			map.put(key, appData);
		}
		// If send request data fails, then never wait for response.
		if (!sendRequestData(requestData, true)) {
			synchronized (map) {
				map.remove(key);
			}
			LOG.printMsg("sendData() - send error");
		}
	}

	/**
	 * register client with hint and key.
	 *
	 * @param hint hint
	 * @param key key
	 * @return IetpRegisterResult object. return null : error case.
	 * @throws IetpTimeoutException
	 */
	public IetpRegisterResult register(byte[] hint, byte[] key) throws IetpTimeoutException {

		LOG.printMsg("register()");

		byte[] responseMsgs = requestRegister(hint, key, MSG_REG);

		if (responseMsgs == null || responseMsgs.length != 6) {
			return null;
		}

		boolean success = false;

		if (responseMsgs[0] == 0) {
			success = true;
		}

		if (success) {
			// The link id is decrypted only on success, with the key passed in, because the
			// receive thread leaves register replies encrypted.
			decryptData(responseMsgs, key, 2, 4);
		}

		byte errorCode = responseMsgs[1];

		// Big-endian link id; for example 00 00 01 02 gives 258.
		int linkId = (responseMsgs[2] & 0xFF) << 24 | (responseMsgs[3] & 0xFF) << 16
				| (responseMsgs[4] & 0xFF) << 8 | (responseMsgs[5] & 0xFF);

		return new IetpRegisterResult(success, errorCode, linkId);
	}

	/**
	 * unregister
	 *
	 * @param hint hint
	 * @param key key
	 * @return IetpUnregisterResult object. return null : error case.
	 * @throws IetpTimeoutException
	 */
	public IetpUnregisterResult unregister(byte[] hint, byte[] key) throws IetpTimeoutException {

		LOG.printMsg("unregister()");

		byte[] responseMsgs = requestRegister(hint, key, MSG_UNREG);

		if (responseMsgs == null || responseMsgs.length != 6) {
			return null;
		}

		boolean success = false;

		if (responseMsgs[0] == 0) {
			success = true;
		}

		// Check the key.
		if (success) {
			// Same rule as register(): link id bytes 2..5 are decrypted only when status byte 0 is
			// zero.
			decryptData(responseMsgs, key, 2, 4);
		}

		byte errorCode = responseMsgs[1];

		int linkId = (responseMsgs[2] & 0xFF) << 24 | (responseMsgs[3] & 0xFF) << 16
				| (responseMsgs[4] & 0xFF) << 8 | (responseMsgs[5] & 0xFF);

		return new IetpUnregisterResult(success, errorCode, linkId);
	}

	/**
	 * (Un)Register client with hint and key.
	 *
	 * @param hint hint
	 * @param key key
	 * @param msgType MSG_REG : register, MSG_UNREG : unregister
	 * @return response bytes array data.
	 * @throws IetpTimeoutException
	 */
	private byte[] requestRegister(byte[] hint, byte[] key, byte msgType) throws IetpTimeoutException {

		LOG.printMsg("un/register() - msgType = " + msgType);

		byte[] returnMsgs = null;

		if (hint == null || hint.length == 0) {
			LOG.printMsg("register() - hint is null or empty");
			return null;
		}

		if (key == null || key.length == 0) {
			LOG.printMsg("register() - key is null or empty");
			return null;
		}

		if (syncLock == null) {
			LOG.printMsg("register() - check socket");
			return returnMsgs;
		}

		byte sizeHighBit = 0;
		byte sizeLowBit = 0;
		int hintSize = hint.length;

		int msgSize = REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + hintSize + 2 + hintSize;

		// Frame: hint length, plain hint, length again, encrypted hint. A 16-byte hint gives
		// 8+7+2+16+2+16 = 51 bytes, with length field 43.
		byte[] requestData = new byte[msgSize];
		// Send header with client id -1.
		setRequestHeader(-1, requestData, 0, msgSize - REQUEST_HEADER_SIZE);
		setDataHeader(-1, requestData, REQUEST_HEADER_SIZE, msgType);

		// hint plain
		sizeHighBit = (byte) ((hintSize & 0xFF00) >> 8);
		sizeLowBit = (byte) (hintSize & 0x00FF);
		requestData[15] = sizeHighBit;
		requestData[16] = sizeLowBit;
		System.arraycopy(hint, 0, requestData, REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2, hintSize);

		// hint encrypt
		requestData[15 + 2 + hintSize] = sizeHighBit;
		requestData[15 + 2 + hintSize + 1] = sizeLowBit;
		// The second copy is encrypted in the frame, with the 'key' parameter value instead of
		// clientInfo.key, so the caller's hint stays plain.
		System.arraycopy(hint, 0, requestData, REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + hintSize + 2, hintSize);
		encryptData(requestData, key, REQUEST_HEADER_SIZE + DATA_HEADER_SIZE + 2 + hintSize + 2, hintSize);


		// Same handshake as sendMouseStatusEvent: data is cleared and the lock held across send
		// and wait, so the reply's notify cannot be missed.
		synchronized (syncLock) {
			syncLock.setData(null);

			// send request
			// If send request data fails, then never wait for response.
			if (sendRequestData(requestData, false)) {
				try {
					long timeout = responseTimeout;
					LOG.printMsg("response time out = " + timeout);
					if (timeout > 0) {
						long startTime = System.nanoTime();
						syncLock.wait(timeout);
						long elapsedTime = System.nanoTime() - startTime;
						if (elapsedTime > timeout * 1000000L) {
							LOG.printMsg("elapsed time = " + elapsedTime + "(ns)" + " , timeout = " + timeout + "(ms)");
							throw new IetpTimeoutException("Response time out (" + timeout + ")");
						}
					} else {
						syncLock.wait();
					}
					returnMsgs = syncLock.getData();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			} else {
				LOG.printMsg("register() - send error");
			}
		}

		LOG.printMsg("register() - data = " + returnMsgs);

		return returnMsgs;
	}

	/**
	 * set IetpClientListener.
	 * @param listener IetpClientListener.
	 */
	public void setIetpClientListener(IetpClientListener listener) {
		LOG.printMsg("setIetpClientListener() - listener = " + listener);

		this.listener = listener;
		if (receiveThread != null) {
			// The receive thread ignores a new listener once stopRun has run.
			receiveThread.setIetpClientListener(listener);
		}
	}

	/**
	 * set request header.
	 *
	 * @param requestData
	 * @param idx
	 * @param msgLength
	 */
	private void setRequestHeader(byte[] requestData, int idx, int msgLength) {
		// Needs clientInfo set; the public senders check it first and throw if it is null.
		setRequestHeader(clientInfo.getClientId(), requestData, idx, msgLength);
	}

	/**
	 * @param clientId
	 * @param requestData
	 * @param idx
	 * @param msgLength
	 */
	private void setRequestHeader(int clientId, byte[] requestData, int idx,
			int msgLength) {
		Utils.setRequestHeader(clientId, VERSION, requestData, idx, msgLength);
	}

	/**
	 * set data header.
	 *
	 * @param requestData
	 * @param idx
	 * @param type
	 */
	private void setDataHeader(byte[] requestData, int idx, byte type) {
		setDataHeader(clientInfo.getClientId(), requestData, idx, type);
	}
	/**
	 * set data header.
	 *
	 * @param clientId
	 * @param requestData
	 * @param idx
	 * @param type
	 */
	private void setDataHeader(int clientId, byte[] requestData, int idx,
			byte type) {
		// The value Utils returns is kept and passed into the next data header.
		prevTimeStamp = Utils.setDataHeader(
				clientId, prevTimeStamp, requestData, idx, type);
	}

	/**
	 * send request data.
	 *
	 * @param requestData request data which you want to send.
	 * @param dataEncrypt data encryption flag.
	 * @return success : true, fail : false.
	 */
	private boolean sendRequestData(byte[] requestData, boolean dataEncrypt) {

		// os is nulled when the socket is closed, so any send afterwards returns false without
		// writing.
		if (os == null) {
			LOG.printMsg("sendRequestData() - output stream is closed");
			return false;
		}

		// With no client info or a zero key length, encryptData returns early and the frame goes
		// out unencrypted.
		if (dataEncrypt == true) {

			// print data before encryption
			StringBuffer sb = new StringBuffer();
			int length = requestData.length;
			String tmp = "";
			for (int i = 0; i < length; i++ ) {
				tmp = Integer.toHexString(requestData[i] & 0x000000FF);
				if (tmp.length() == 1) {
					sb.append("0");
					sb.append(tmp);
				} else {
					sb.append(tmp);
				}
				sb.append(" ");
			}

			LOG.printMsg("sendRequestData() - before encrypt data");
			LOG.printMsg(sb.toString());

			// encrypt everything after the request header
			encryptData(requestData, REQUEST_HEADER_SIZE, requestData.length - REQUEST_HEADER_SIZE);
		}

		try {
			// print data to send
			StringBuffer sb = new StringBuffer();
			int length = requestData.length;
			String tmp = "";
			for (int i = 0; i < length; i++ ) {
				tmp = Integer.toHexString(requestData[i] & 0x000000FF);
				if (tmp.length() == 1) {
					sb.append("0");
					sb.append(tmp);
				} else {
					sb.append(tmp);
				}
				sb.append(" ");
			}

			LOG.printMsg("sendRequestData() - data");
			LOG.printMsg(sb.toString());

			os.write(requestData);
			os.flush();
			return true;
		} catch (IOException e) {
			LOG.printEx(e);
			return false;
		}
	}

	/**
	 * data encryption routine.
	 *
	 * @param data data which you want to encrypt.
	 * @param idx start index of data.
	 * @param length encrypted length of data.
	 */
	private void encryptData(byte[] data, int idx, int length) {

		LOG.printMsg("encryptData()");

		if (clientInfo == null) {
			LOG.printMsg("encryptData() - clientInfo is null");
			return;
		}

		if (clientInfo.getKeyLength() == 0) {
			LOG.printMsg("encryptData() - keyLength is 0");
			return;
		}

		encryptData(data, clientInfo.getKey(), idx, length);
	}

	/**
	 * data encryption routine.
	 *
	 * @param data data which you want to encrypt.
	 * @param key encryption key.
	 * @param idx start index of data.
	 * @param length encrypted length of data.
	 */
	private void encryptData(byte[] data, byte[] key, int idx, int length) {

		LOG.printMsg("encryptData()");

		if (data == null || key == null) {
			LOG.printMsg("encryptData() - data or key is null");
			return;
		}

		Utils.encryptData(data, key, idx, length);
	}

	/**
	 * data decryption routine.
	 *
	 * @param data data which you want to decrypt.
	 * @param idx start index of data.
	 * @param length decrypted length of data.
	 */
	private void decryptData(byte[] data, int idx, int length) {
		LOG.printMsg("decryptData()");

		if (clientInfo == null) {
			LOG.printMsg("decryptData() - clientInfo is null");
			return;
		}

		if (clientInfo.getKeyLength() == 0) {
			LOG.printMsg("decryptData() - keyLength is 0");
			return;
		}

		decryptData(data, clientInfo.getKey(), idx, length);
	}

	/**
	 * data decryption routine.
	 *
	 * @param data data which you want to decrypt.
	 * @param key decryption key.
	 * @param idx start index of data.
	 * @param length decrypted length of data.
	 */
	private void decryptData(byte[] data, byte[] key, int idx, int length) {

		LOG.printMsg("decryptData()");

		if (data == null || key == null) {
			LOG.printMsg("decryptData() - data or key is null");
			return;
		}

		Utils.decryptData(data, key, idx, length);
	}

	/**
	 * close input and output streams of the current socket.
	 */
	protected void closeSocket() {
		// Input is closed before output. Each stream is nulled even if close throws; the
		// IOException is only printed.
		IetpSocket current = socket;
		if (current != null) {
			if (current.is != null) {
				try {
					socket.is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket.is = null;
			}
			if (socket.os != null) {
				try {
					socket.os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket.os = null;
			}
		}
	}

	/**
	 * Thread to dispatch asynchronous events that fired by IetpClient.
	 */
	private class CallbackDispatchThread extends Thread {
		private final ArrayList<CallbackEvent> eventQueue = new ArrayList<CallbackEvent>();
		private boolean doDispatch = true;

		public void stopDispatch() {
			synchronized (eventQueue) {
				LOG.printMsg("stop callback thread - " + this);
				doDispatch = false;
				eventQueue.clear();
				eventQueue.notifyAll();
			}
		}

		public void addEvent(CallbackEvent event) {
			LOG.printMsg("add callback event - doDispatch = " + doDispatch);
			if (event == null) return;
			synchronized (eventQueue) {
				// Events added after stopDispatch are ignored.
				if (doDispatch == true) {
					eventQueue.add(event);
					eventQueue.notifyAll();
				}
			}
		}

		public void run() {
			LOG.printMsg("start callback thread - " + this);
			while (doDispatch) {
				CallbackEvent event = null;
				synchronized (eventQueue) {
					// The queue is checked again after waking, because stopDispatch and interrupts
					// wake the thread with nothing queued.
					if (eventQueue.isEmpty()) {
					    try {
							eventQueue.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!eventQueue.isEmpty()) {
						event = eventQueue.remove(0);
					}
				}
				if (event != null) {
					// The listener runs outside the queue lock, so a slow listener does not block
					// addEvent on the receive thread.
					event.dispatch();
				}
				if (this.isInterrupted()) {
					doDispatch = false;
				}
			}
		}
	}

	/**
	 * Slightly more overhead instead of improving efficiency.
	 * but simple and easy-to-understand.
	 */
	private class CallbackEvent {
		private static final int ERROR = 0;
		private static final int DATA = 1;
		private int type;
		private IetpClientListener listener = null;
		// for error
		private byte errorCode;
		// for data
		private Object appData;
		private byte[] data;

		protected CallbackEvent(IetpClientListener listener, byte errorCode) {
			this.listener = listener;
			this.errorCode = errorCode;
			type = ERROR;
		}
		protected CallbackEvent(IetpClientListener listener, Object appData, byte[] data) {
			this.listener = listener;
			this.appData = appData;
			this.data = data;
			type = DATA;
		}

		/**
		 * type picks the listener method; a null listener makes this a no-op.
		 */
		public void dispatch() {
			LOG.printMsg("dispatch() - listener = " + listener);
			if (listener != null) {
				switch (type) {
				case DATA:
					listener.onReceivedData(appData, data);
					break;
				case ERROR:
					listener.onReceivedError(errorCode);
					break;
				}
			}
		}
	}

	/**
	 * Receive thread class that handles data sent from the server.
	 *
	 */
	private class ReceiveThread extends Thread {

		// socket
		private final IetpSocket recvSocket;
		// Input Stream
		private InputStream is;
		// IetpClientInfo for encryption.
		private IetpClientInfo recvClientInfo;
		// IETP application data map.
		private HashMap<String, Object> recvAppDataMap;
		// IetpClientListener instance.
		private IetpClientListener listener;
		// used for start and stop thread
		private boolean run;

		// response data synchronize object.
		private SyncLock recvSyncLock;

		// Callback dispatch manager.
		private CallbackDispatchThread callbackThread;

		/**
		 * construct receive thread instance.
		 * @param socket socket to read from.
		 * @param ci IetpClientInfo which will be used for encryption.
		 * @param appDataMap Map to save user data.
		 * @param sl Synchronization object.
		 * @param listener IetpClientListener instance.
		 */
		public ReceiveThread(IetpSocket socket, IetpClientInfo ci, HashMap<String, Object> appDataMap, SyncLock sl, IetpClientListener listener) {
			recvSocket = socket;
			recvClientInfo = ci;
			recvAppDataMap = appDataMap;
			recvSyncLock = sl;
			this.listener = listener;
			if (recvSocket != null) {
				this.is = socket.getInputStream();
			}
			callbackThread = new CallbackDispatchThread();
			callbackThread.start();
			// Set start flag to true.
			run = true;
		}

		/**
		 * set IetpClientListener instance.
		 * @param listener IetpClientListener instance.
		 */
		public synchronized void setIetpClientListener(IetpClientListener listener) {
			if (run) {
				this.listener = listener;
			}
		}

		/**
		 * set IetpClientInfo.
		 * @param clientInfo IetpClientInfo.
		 */
		public void setClientInfo(IetpClientInfo clientInfo) {
			this.recvClientInfo = clientInfo;
		}

		/**
		 * stop receive thread.
		 */
		public synchronized void stopRun() {
			LOG.printMsg("stopRun() - " + this + " , run = " + run);
			// A second call does nothing.
			if (!run) {
				return;
			}
			// set run flag to false
			run = false;
			// clear listener
			listener = null;
			// clear callback thread
			if (callbackThread != null) {
				// stopDispatch clears the queue, so callbacks not yet dispatched are dropped.
				callbackThread.stopDispatch();
				callbackThread.interrupt();
				callbackThread = null;
			}

			// clear lock
			synchronized (recvSyncLock) {
				// Wakes callers blocked in sendMouseStatusEvent or requestRegister; they find no
				// data and return null.
				recvSyncLock.notifyAll();
			}
			// interrupt this thread.
			this.interrupt();
		}


		/**
		 * receive bytes data from socket.
		 * @param data bytes array to put data.
		 * @return false : return data is wrong.
		 */
		private boolean receiveData(byte[] data) {
			int length = -1;
			try {
				// Reads until the array is full, as a frame may arrive in several pieces. End of
				// stream (-1) before that fails.
				int read = 0;
				while (read < data.length && (length = is.read(data, read, data.length - read)) != -1) {
					read += length;
				}
				length = read == data.length ? read : -1;
			} catch (IOException e) {
				LOG.printEx(e);
			}

			return length != -1;
		}

		/**
		 * receive thread flow.
		 */
		public void run() {
			LOG.printMsg("ReceiveThread - start - " + this);

			while (run) {
				// Thread receives data here
				byte[] dataSize = new byte[RESPONSE_HEADER];
				// Each frame is a 2-byte length followed by that many bytes. A failed or short
				// read ends the loop and reports ERROR_SOCKET, which also wakes any caller waiting
				// on the lock.
				if (!receiveData(dataSize)) {
					LOG.printMsg("kill data receive thread - " + this);
					fireErrorCode(ERROR_SOCKET);
					run = false;
					break;
				}

				// Unsigned big-endian length, for example 0x01 0x2C gives 300 bytes; at most
				// 65535.
				int length = (dataSize[0] & 0xFF) << 8 | (dataSize[1] & 0xFF);
				byte[] responseMsgs = new byte[length];

				LOG.printMsg("ReceiveThread - dataLength = " + length);

				if (!receiveData(responseMsgs)) {
					LOG.printMsg("kill data receive thread - " + this);
					fireErrorCode(ERROR_SOCKET);
					run = false;
					break;
				}

				// A zero-length frame passes receiveData, because reading into an empty array
				// returns 0, which equals its length. It is dropped here before byte 0 is read. A
				// return-code frame also needs its code byte at index 1.
				if (length < 1 || (responseMsgs[0] == MSG_RETURN_CODE && length < 2)) {
					LOG.printMsg("ReceiveThread - message is too short");
					continue;
				}

				// data decryption
				boolean needDecrypt = true;
				// Byte 0, the message type, is never decrypted. Return codes ERROR_SOCKET and
				// ERROR_CLIENT_ID and register/unregister replies are kept as received; register()
				// and unregister() decrypt the link id themselves with the key passed to them.
				if (responseMsgs[0] == MSG_RETURN_CODE) {
					switch (responseMsgs[1]) {
					case ERROR_SOCKET:
					case ERROR_CLIENT_ID:
						needDecrypt = false;
					}
				} else {
					switch (responseMsgs[0]) {
					case MSG_REG:
					case MSG_UNREG:
						needDecrypt = false;
					}
				}

				if (needDecrypt) {
					if (recvClientInfo != null) {
						byte[] key = recvClientInfo.getKey();
						// Decryption starts at index 1, so the type byte stays readable. For a
						// 7-byte frame this covers bytes 1..6.
						Utils.decryptData(responseMsgs, key, 1, length - 1);
					} else {
						LOG.printMsg("check client info!");
					}
				}

				LOG.printMsg("ReceiveThread - message type = " + Integer.toHexString(responseMsgs[0]));
				// return messages order [err_message][code data][result]
				if (responseMsgs[0] == MSG_RETURN_CODE) {
					LOG.printMsg("ReceiveThread - error code = " + Integer.toHexString(responseMsgs[1]));
					switch (responseMsgs[1]) {
						case ERROR_SOCKET:
							// Socket error.
						case ERROR_CLIENT_ID:
							// Wrong client ID error
						case ERROR_VERSION:
							// Wrong version error
						case ERROR_MOUSE_DEVICE:
							// Wrong mouse device error.
							fireErrorCode(responseMsgs[1]);
							break;

						default:
					}

				} else {
					switch (responseMsgs[0]) {
						case MSG_KEY:
							// key response success.
							break;

						case MSG_MOUSE:
							// mouse response success.
							break;

						case MSG_TEXT:
							// text response success.
							break;

						case MSG_DATA:
							// send user data response success.
							if (responseMsgs.length < 5) {
								LOG.printMsg("ReceiveThread - MSG_DATA - length is wrong");
								break;
							}
							// Data reply layout: id at bytes 1..2, length at 3..4, payload from 5.
							// For example 41 00 03 00 02 AA BB is id 3 with 2 payload bytes.
							short id = (short) ((responseMsgs[1] & 0xFF) << 8 | (responseMsgs[2] & 0xFF));
							// Gets data information
							short dataLength = (short) ((responseMsgs[3] & 0xFF) << 8 | (responseMsgs[4] & 0xFF));
							// dataLength is a signed short, so values from 0x8000 up are negative
							// and, like 0, deliver nothing. The payload must fill exactly the rest
							// of the frame.
							if (dataLength > 0) {
								if (dataLength == (responseMsgs.length - 5)) {
									byte[] data = new byte[dataLength];
									System.arraycopy(responseMsgs, 5, data, 0, dataLength);
									fireReceivedData(id, data);
								} else {
									LOG.printMsg("ReceiveThread - MSG_DATA - length is wrong");
								}
							}
							break;

						case MSG_REG:
							// response register success.
						case MSG_UNREG:
							// response unregister success.
							if (responseMsgs.length < 7) {
								LOG.printMsg("ReceiveThread - MSG_REG/MSG_UNREG - length is wrong");
								break;
							}
							// Register/unregister body is bytes 1..6: status, error code, four
							// link-id bytes. register() and unregister() expect exactly these 6
							// bytes.
							byte[] result = new byte[6];
							System.arraycopy(responseMsgs, 1, result, 0, 6);
							synchronized (recvSyncLock) {
								recvSyncLock.setData(result);
								recvSyncLock.notifyAll();
							}
							break;

						case MSG_COORD_REQUEST:
							// for request coordinates.
							break;

						case MSG_MOUSE_STATUS:
							// Mouse status response success.
							if (responseMsgs.length < 3) {
								LOG.printMsg("ReceiveThread - MSG_MOUSE_STATUS - length is wrong");
								break;
							}
							// Mouse status body is bytes 1..2; sendMouseStatusEvent accepts only a
							// 2-byte result.
							result = new byte[2];
							System.arraycopy(responseMsgs, 1, result, 0, 2);
							synchronized(recvSyncLock) {
								recvSyncLock.setData(result);
								recvSyncLock.notifyAll();
							}
							break;

						default:
							// Unknown response message from server.
					}
				}
			}

			stopRun();
		}

		/**
		 * fire error code - ERROR_SOCKET, ERROR_CLIENT_ID, ERROR_VERSION, ERROR_MOUSE_DEVICE
		 * @param errorCode error code.
		 */
		private void fireErrorCode(byte errorCode) {

			LOG.printMsg("fireErrorCode() - errorCode = " + Integer.toHexString(errorCode));

			// If socket occur error, then wake-up waiting thread.
			if (errorCode == ERROR_SOCKET) {
				synchronized (recvSyncLock) {
					recvSyncLock.notifyAll();
				}
			}

			synchronized(this) {
				// stopRun clears listener and callbackThread under this same monitor, so no event
				// is queued after the thread is stopped.
				if (listener != null && callbackThread != null) {
					callbackThread.addEvent(new CallbackEvent(listener, errorCode));
				}
			}
		}

		/**
		 * fire received data.
		 * @param dataId data id.
		 * @param data received data.
		 */
		private void fireReceivedData(short dataId, byte[] data) {

			LOG.printMsg("fireReceivedData() - dataId = " + Integer.toHexString(0xFFFF & dataId));

			// print received data
			StringBuffer sb = new StringBuffer();
			int length = data.length;
			String tmp = "";
			for (int i = 0; i < length; i++ ) {
				tmp = Integer.toHexString(data[i] & 0x000000FF);
				if (tmp.length() == 1) {
					sb.append("0");
					sb.append(tmp);
				} else {
					sb.append(tmp);
				}
				sb.append(" ");
			}

			LOG.printMsg("fireReceivedData() - data = " + sb.toString());

			synchronized (this) {
				LOG.printMsg("fireReceivedData() - listener = " + listener);
				LOG.printMsg("fireReceivedData() - callbackThread = " + callbackThread);
				if (listener != null && callbackThread != null) {
					// Removing the entry hands each appData out once, and only while a listener
					// and callback thread exist. An id with no entry yields null appData.
					Object appData;
					synchronized (recvAppDataMap) {
						appData = recvAppDataMap.remove(String.valueOf(dataId));
					}
					callbackThread.addEvent(new CallbackEvent(listener, appData, data));
				}
			}
		}
	}

	// Object that synchronizes the initiating thread and IETP receiver thread.
	private final class SyncLock {
		private byte[] data;

		private void setData(byte[] response) {
			data = response;
		}

		private byte[] getData() {
			return data;
		}
	}
}
