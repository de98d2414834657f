package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tunnel gateway (tunnel-gateway.example:443): TLS, then
 * "CONNECT ip:port HTTP/1.0" answered in one write with the 200 line and the blank line, and bytes
 * relayed both ways to that address. Anything else gets a non-200 line.
 */
public class TunnelGateway {

	private ServerSocket server;

	public void start(String address, int port, SSLContext tls) throws IOException {
		server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "tunnel-client").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "tunnel-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String request = readHeader(in);
			String[] words = request.split("\r\n")[0].split(" ");
			System.out.println("[tunnel] " + request.split("\r\n")[0]);
			if (words.length != 3 || !words[0].equals("CONNECT") || words[1].lastIndexOf(':') < 0) {
				out.write("HTTP/1.0 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			String host = words[1].substring(0, words[1].lastIndexOf(':'));
			int port = Integer.parseInt(words[1].substring(words[1].lastIndexOf(':') + 1));
			Socket target;
			try {
				target = new Socket(host, port);
			} catch (IOException e) {
				out.write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			relay(target.getInputStream(), out, client, target);
			relay(in, target.getOutputStream(), client, target);
		} catch (IOException e) {
			close(client);
		}
	}

	/** Reads up to and including the blank line that ends the request header, byte by byte. */
	private static String readHeader(InputStream in) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			header.write(b);
			if (header.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
		}
		return header.toString(StandardCharsets.US_ASCII);
	}

	private static void relay(InputStream from, OutputStream to, Socket a, Socket b) {
		new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				int n;
				while ((n = from.read(buffer)) >= 0) {
					to.write(buffer, 0, n);
					to.flush();
				}
			} catch (IOException e) {
				// one side closed
			}
			close(a);
			close(b);
		}, "tunnel-relay").start();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
