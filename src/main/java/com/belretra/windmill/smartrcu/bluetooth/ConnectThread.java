/*
 * Runs on its own thread to open an RFCOMM socket to one of the given devices, using secure or
 * insecure socket creation as chosen by the constructor flag. On the first successful connect, the
 * socket goes to IETP and a mouse connect status is sent; otherwise the handler is told. cancel()
 * closes whichever socket was tried last.
 */
package com.belretra.windmill.smartrcu.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.belretra.ietp.IetpClient;
import com.belretra.windmill.smartrcu.SmartActivity;
import com.belretra.windmill.smartrcu.util.IETP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * Tries each device in the list in order and keeps the first RFCOMM connection that succeeds.
 * NOT_PAIRED_BLUETOOTH goes to the handler only when every device has failed, including when the
 * list is empty.
 */
public class ConnectThread extends Thread {
    private static final String TAG = "SM_Bluetooth";
    private BluetoothSocket bluetoothSocket = null;
    private InputStream is;
    private OutputStream os;
    private Vector stbDevices = null;
	private final static UUID UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final static UUID UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String socketType;
    private Handler mHandler = null;
    private boolean secureType = false;    
	public ConnectThread(Vector vectorDevices, boolean type, Handler h)
	{
		stbDevices = vectorDevices;
		secureType = type;
		mHandler = h;
		socketType = (type)? "Secure" : "Insecure";
	}
    public void run()
    {
		Log.i(TAG, "BEGIN mConnectThread SocketType:" + socketType);
        setName("ConnectThread" + socketType);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Stops any ongoing device scan before connecting; connect() below blocks until it
        // succeeds or fails.
        mBluetoothAdapter.cancelDiscovery();
        BluetoothDevice mmDevice = null;
        for (int i = 0; i < stbDevices.size(); i++)
        {        	
        	BluetoothSocket mSocket = null;
        	mmDevice = (BluetoothDevice) stbDevices.elementAt(i);
        	try 
        	{
	            if (secureType)
	            {
	                mSocket = mmDevice.createRfcommSocketToServiceRecord( UUID_SECURE);
	            } else
	            {
	                mSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
	            }
			} catch (IOException e) {
				Log.e(TAG, "Socket Type: " + socketType + "create() failed", e);
			}
        	if(mSocket != null)
        	{
	        	// The field holds the current attempt so that cancel() closes this socket when
	        	// connect() throws.
	        	bluetoothSocket = mSocket;
	            try {
	            	// Connect the device through the socket. This will block
					bluetoothSocket.connect();
					// On success, IETP gets the live socket and a connect status, and the return
					// skips the failure message below.
					IETP.setBluethoothSocket(bluetoothSocket);
					IETP.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT);
					return;
				} catch (IOException e) {
					e.printStackTrace();
		            // Closes the failed socket before moving on to the next device.
		            cancel();
				}
        	}
        }
        mHandler.sendEmptyMessage(SmartActivity.NOT_PAIRED_BLUETOOTH);
    }
    
	/**
	 * Closes the socket of the latest attempt; any exception from closing is logged rather than
	 * thrown.
	 */
	public void cancel()
    {
		try {
			bluetoothSocket.close();
		} catch (Exception e) {
			Log.e(TAG, "close() of connect " + socketType + " socket failed",e);
		}  
    }
}
