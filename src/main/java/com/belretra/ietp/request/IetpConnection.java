package com.belretra.ietp.request;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The caller's connection to the server, opened and closed by IetpRequester once per request.
 * A null stream is reported as IetpError.ERROR_SOCKET.
 */
public interface IetpConnection {

	void connect();

	void disconnect();

	InputStream getInputStream();

	OutputStream getOutputStream();
}
