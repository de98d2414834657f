package com.belretra.windmill.smartrcu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

/**
 * The host's part for the pointer: a bonded device's RFCOMM socket, whose streams reach the box
 * stand-in (relayed to its port 8000, so that the box sees the link wherever it runs); or, with
 * refuse set, a socket that fails to connect.
 */
@Implements(BluetoothDevice.class)
public class ShadowBoxDevice extends ShadowBluetoothDevice {

	static volatile boolean refuse;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		if (refuse) {
			socket.close(); // connect() then fails
			return socket;
		}
		ShadowBluetoothSocket shadow = shadowOf(socket);
		Socket link = new Socket(System.getProperty("boxIp", "127.0.0.1"), 8000);
		relay(shadow.getOutputStreamSink(), link.getOutputStream(), link);
		relay(link.getInputStream(), shadow.getInputStreamFeeder(), link);
		return socket;
	}

	private static void relay(InputStream from, OutputStream to, Socket link) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int n;
					try {
						n = from.read(buffer);
					} catch (IOException e) {
						// A pipe fails while the thread that last wrote to it has ended, as the
						// app's sending threads do; the next writer revives it.
						if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) throw e;
						Thread.sleep(5);
						continue;
					}
					if (n < 0) break;
					to.write(buffer, 0, n);
					to.flush();
				}
			} catch (IOException | InterruptedException e) {
				// closed
			}
			try {
				link.close();
			} catch (IOException e) {
				// already closed
			}
		}, "bluetooth-relay");
		thread.setDaemon(true);
		thread.start();
	}
}
