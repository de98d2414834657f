/*
 * Sends remote-control input to a set-top box through process-wide static state: key codes, text,
 * a JSON search keyword and, over Bluetooth, mouse events. Network sends go through ready(), which
 * reuses or opens a TLS socket to a relay and asks the relay with an HTTP CONNECT to tunnel to the
 * box's port 8000. It then wraps that socket in an IetpSocketClient and registers a client id
 * derived from udid. The shared listener handles client errors by reconnecting or re-registering,
 * then retries the last recorded key or text request. Failures are posted as messages to
 * mainHandler, so udid and mainHandler must be set before any send.
 */
package com.belretra.windmill.smartrcu.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belretra.ietp.IetpBluetoothClient;
import com.belretra.ietp.IetpClient;
import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.IetpClientListener;
import com.belretra.ietp.IetpSocketClient;
import com.belretra.ietp.result.IetpRegisterResult;
import com.belretra.ietp.result.IetpUnregisterResult;
import com.belretra.windmill.smartrcu.R;
import com.belretra.windmill.smartrcu.SmartActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class IETP {

    /**
     * Kinds of pending request recorded in requested, so the error listener knows which stored
     * value to resend.
     */
    private final static int REQUESTED_NONE = 0;
    private final static int SEND_KEY = 1;
    private final static int SEND_TEXT = 2;
    /**
     * Device identifier supplied by callers; register() and unregister() return early while it is
     * null, and its bytes feed the key derivation.
     */
    public static String udid = null;
    /**
     * Serves both as the socket read timeout in milliseconds and as the idle gap after lastSended
     * beyond which a socket error counts as an expected timeout.
     */
    private static int TIMEOUT = 5000;
    private static String stbIP;
    private static Socket socket;
    /**
     * Time in milliseconds of the last actual socket send; onReceivedError compares against it to
     * classify socket errors.
     */
    private static long lastSended;
    /**
     * Receives error messages whose what codes come from SmartActivity; it must be non-null before
     * any path that can fail.
     */
    public static Handler mainHandler;
    private static IetpSocketClient client;
    private static IetpBluetoothClient bluetoothClient;
    private static BluetoothSocket bluetoothSocket;
    /**
     * Client id and key from the last registration, shared by the socket client and, through
     * setBluethoothSocket, the Bluetooth client. A null value or an id of 0 makes ready() register
     * again.
     */
    private static IetpClientInfo clientInfo;
    private static byte[] key;
    private static X509Certificate cert;
    /**
     * One listener instance is shared by every IetpSocketClient created here, and it is detached
     * with setIetpClientListener(null) whenever a client is dropped.
     */
    private static IetpClientListener listener = new IetpClientListener() {

        public void onReceivedData(Object app, byte[] data) {
            Log.i("IETP", "onReceivedData(), app = " + app + ", data = " + new String(data));
        }

        public void onReceivedError(byte errorCode) {
            Log.e("IETP", "onReceiveError(), code = " + errorCode);
            // A socket error that arrives TIMEOUT ms or more after the last send is treated as the
            // idle read timeout, for example 6000 ms with TIMEOUT 5000. In that case the socket
            // and client are dropped quietly, nothing is retried, and the next send reconnects
            // through ready().
            if (errorCode == IetpClient.ERROR_SOCKET) {
                if (System.currentTimeMillis() - lastSended >= TIMEOUT) {
                    Log.e("IETP", "onReceiveError(), expected error by time out.");
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    client.setIetpClientListener(null);
                    client = null;
                    return;
                }
                Log.e("IETP", "onReceiveError(), socket error, requested = " + requested
                        + ", key = " + codeToSend + ", text = " + textToSend);
                // An earlier socket error tears down the whole session, including stbIP and
                // clientInfo, so the retry below reconnects and re-registers from scratch.
                dispose();
            } else if (errorCode == IetpClient.ERROR_CLIENT_ID) { // try to register again
                // Forcing skips the stored client id and asks the box for a new one; register()
                // returns the server error code negated, so -2 means error code 2.
                int result = register(true);
                if (result < 0) {
                    // On -2 the stored pairing for the current login is removed and the UI is told
                    // pairing was lost, with no retry of the pending request.
                    if (result == -2) {
                        requested = REQUESTED_NONE;
                        String deletedId = PrefManager.delete(PrefManager.getLoginId());
                        // Login id and token are cleared only when PrefManager.delete reports the
                        // current login id as the deleted one.
                        if (deletedId != null && deletedId.equals(PrefManager.getLoginId())) {
                            Log.i("IETP", "deleted stb was current device");
                            PrefManager.setLoginId(null);
                            PrefManager.setToken(null);
                        }
                        Message msg = Message.obtain();
                        msg.what = SmartActivity.IETP_ERR_LOSE_PAIRING;
                        msg.obj = "셋톱박스와 연결되지 않았습니다.\n먼저 새로운 연결이 필요합니다.";
                        mainHandler.sendMessage(msg);
                        return;
                    }
                }
            }
            // Resends the recorded request through a fresh ready() and clears the stored value
            // once sent; requested is reset afterwards in every case.
            if (requested == SEND_KEY) {
                if (codeToSend > 0 && ready()) {
                    client.sendKeyEvent(codeToSend);
                    codeToSend = 0;
                }
            } else if (requested == SEND_TEXT) {
                if (textToSend != null && ready()) {
                    client.sendText(textToSend);
                    textToSend = null;
                }
            }
            requested = REQUESTED_NONE;
        }
    };

    /**
     * Returns true only when a socket client exists, holds a positive client id, and the socket is
     * open or was reopened. Along the way it may connect, create or rebind the client, and
     * register.
     */
    private static boolean ready() {
        Log.d("IETP", "called ready()");
        boolean online = socketOnline();
        boolean socketOk = false;
        if (online) {
            socketOk = true;
        } else {
            socketOk = readySocket();
        }

        if (socketOk) {
            try {
                if (client == null) {
                    client = new IetpSocketClient(socket, clientInfo);
                    client.setIetpClientListener(listener);
                } else if (!online) {
                    client.setSocket(socket);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Registration happens lazily, only when no client id is held; its return value is
            // ignored, and the id check in the return statement decides the outcome.
            if (clientInfo == null || clientInfo.getClientId() == 0) {
                register(false);
            }
        }

        return (client != null && clientInfo != null && clientInfo.getClientId() > 0 && socketOk);
    }

    /**
     * Besides testing the socket, clears a closed socket reference so readySocket() and ready()
     * treat it as absent.
     */
    private static boolean socketOnline() {
        Log.d("IETP", "called socketOnline()");
        if (socket == null) {
            return false;
        }
        if (socket.isClosed()) {
            socket = null;
            return false;
        }
        return true;
    }

    /**
     * Status strings for diagnostics; these methods only inspect state and never connect.
     */
    public static String socketDebug() {
        if (socket == null) return "socket is null, ";
        if (socket.isClosed()) return "socket is closed, ";
        return "socket ok, ";
    }

    public static String clientDebug() {
        if (client == null) return "client is null";
        if (clientInfo == null) return "clientInfo is null";
        if (clientInfo.getClientId() == 0) return "clientId is 0";
        return "client ok = " + clientInfo.getClientId();
    }

    /**
     * Opens the tunnel in two stages: a TLS connection to the relay on port 443 that trusts only
     * the certificate from R.raw.server_crt_live, then an HTTP CONNECT to stbIP:8000. Returns true
     * only when the relay answers with a status line containing 200; each failure posts IETP_ERROR
     * to mainHandler and returns false.
     */
    private static boolean readySocket() {
        Log.d("IETP", "called readySocket()");
        Log.i("IETP", "readySocket(), ip = " + stbIP + ", port = 8000");
        // The box address is looked up with the stored token once, then cached until dispose()
        // clears it.
        if (stbIP == null) {
            stbIP = WindmillService.getStbIP(PrefManager.getToken());
        }
        if (stbIP == null) {
            Message msg = Message.obtain();
            msg.what = SmartActivity.IETP_ERROR;
            msg.obj = "셋톱박스의 IP를 얻지 못했습니다.";
            mainHandler.sendMessage(msg);
            return false;
        }

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            InputStream certIs = SmartActivity.context.getResources().openRawResource(R.raw.server_crt_live);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(certIs);

            // A fresh in-memory keystore holding just the bundled certificate becomes the only
            // trust anchor for this context.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("ca", cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            sc.init(null, tmf.getTrustManagers(), null);

            SSLSocketFactory sf = sc.getSocketFactory();

            InetAddress host = InetAddress.getByName("tunnel-gateway.example");

            // set the host name so the TLS handshake uses it
            try {
                Field hostNameField = InetAddress.class.getDeclaredField("hostName");
                hostNameField.setAccessible(true);
                hostNameField.set(host, "tunnel-gateway.example");
            } catch (Exception e) {
            }

            socket = sf.createSocket(host, 443);
            // Reads on this socket block for at most TIMEOUT ms.
            socket.setSoTimeout(TIMEOUT);
            Log.d("IETP", "Created proxy socket = " + socket);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Any exception above leaves socket null, which is reported here instead of being thrown.
        if (socket == null) {
            Message msg = Message.obtain();
            msg.what = SmartActivity.IETP_ERROR;
            msg.obj = "Proxy 서버로 접속하지 못했습니다.";
            mainHandler.sendMessage(msg);
            return false;
        }

        boolean result = false;
        try {
            String str = "CONNECT " + stbIP + ":8000 HTTP/1.0\r\n\r\n";
            Log.i("IETP", "Write to proxy = " + str);
            OutputStream os = socket.getOutputStream();
            os.write(str.getBytes());
            os.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String output = null;
            // Only lines starting with HTTP are examined. A status containing 200 succeeds and one
            // containing 50, such as 502 or 503, stops reading. Other lines, including headers,
            // are skipped until the stream ends or a read times out.
            while ((output = in.readLine()) != null) {
                if (output.startsWith("HTTP")) {
                    Log.i("IETP", "Response from proxy = " + output);
                    if (output.indexOf("200") != -1) {
                        result = true;
                        break;
                    }
                    if (output.indexOf("50") != -1) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed CONNECT leaves an unusable tunnel, so the socket is closed and cleared to let
        // the next ready() start over.
        if (result == false) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
            Message msg = Message.obtain();
            msg.what = SmartActivity.IETP_ERROR;
            msg.obj = "셋톱박스에 접속하지 못했습니다.";
            mainHandler.sendMessage(msg);
            return false;
        }

        return true;
    }

    /**
     * Drops the socket session entirely (client, registration and cached box IP), so the next
     * ready() reconnects and registers again; Bluetooth state is untouched.
     */
    public synchronized static void dispose() {
        Log.i("IETP", "dispose(), socket = " + socket);
        if (client != null) {
            client.setIetpClientListener(null);
            client = null;
        }
        clientInfo = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                socket = null;
            }
        }
        stbIP = null;
    }

    /**
     * Releases the Bluetooth client and socket; it is called before a new socket is installed, so
     * at most one is held.
     */
    public synchronized static void disposeBluetooth() {
        Log.i("IETP", "disposeBluetooth(), bluetoothSocket = " + bluetoothSocket);
        if (bluetoothClient != null) {
            bluetoothClient.setIetpClientListener(null);
            bluetoothClient = null;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
            }
            bluetoothSocket = null;
        }
    }

    /**
     * Takes ownership of s. ready() is called first so that a registration exists, because the
     * Bluetooth client is built from clientInfo. If no client could be built, s is closed here;
     * passing null only clears Bluetooth state.
     */
    public static void setBluethoothSocket(BluetoothSocket s) {
        Log.i("IETP", "setBluethoothSocket(), socket = " + s);
        disposeBluetooth();
        Log.i("IETP", "setBluethoothSocket(), clientInfo = " + clientInfo);
        if (s != null) {
            Log.i("IETP", "setBluethoothSocket(), ready = " + ready());
        }
        if (clientInfo != null && s != null) {
            try {
                bluetoothClient = new IetpBluetoothClient(s, clientInfo);
                bluetoothSocket = s;
                Log.d("IETP", "setBluethoothSocket(), new IetpBluetoothClient()");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After disposeBluetooth() bluetoothSocket is null, so it equals s only when the client
        // above was created.
        if (s != null && bluetoothSocket != s) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Mouse sends go out only when the default adapter exists and is enabled and a Bluetooth
     * client and socket are installed; otherwise they are dropped without notice.
     */
    private static boolean checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean ret = bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothClient != null && bluetoothSocket != null;
        Log.i("IETP", "checkBluetooth(), bluetoothClient = " + bluetoothClient
                + ", bluetoothSocket = " + bluetoothSocket);

        return ret;
    }

    public static void sendMouseEvent(byte action, byte code, short x, short y) {
        Log.i("IETP", "sendMouseEvent(), action = " + action + ", code : " + code + ", x : " + x + ", y : " + y);
        if (checkBluetooth()) {
            bluetoothClient.sendMouseEvent(action, code, x, y);
        }
    }

    /**
     * The 500 ms response timeout is applied before every status send, and any exception is
     * printed and swallowed.
     */
    public static synchronized void sendMouseStatusEvent(byte buttonState) {
        Log.i("IETP", "sendMouseStatusEvent(), status = " + buttonState);
        try {
            if (checkBluetooth()) {
                bluetoothClient.setResponseTimeout(500L);
                bluetoothClient.sendMouseStatusEvent(buttonState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last key or text request, kept after the send so onReceivedError can resend it after
     * reconnecting or re-registering.
     */
    private static int requested = REQUESTED_NONE;
    private static int codeToSend;
    private static String textToSend;

    /**
     * Records the request before trying, so the listener's retry can still deliver it if a client
     * error follows; lastSended is stamped only on an actual send.
     */
    public synchronized static void sendKey(int code) {
        Log.i("IETP", "sendKey(), code = " + code);
        requested = SEND_KEY;
        codeToSend = code;
        if (ready()) {
            client.sendKeyEvent(codeToSend);
            lastSended = System.currentTimeMillis();
        }
    }

    public synchronized static void sendText(String text) {
        Log.i("IETP", "sendText(), text = " + text);
        requested = SEND_TEXT;
        textToSend = text;
        if (ready()) {
            client.sendText(textToSend);
            lastSended = System.currentTimeMillis();
        }
    }

    /**
     * Wraps the keyword in a JSON object with methodname sendSearchKeyword and the login id, sent
     * under the app name SmartRCU; unlike sendKey and sendText, it is not recorded for retry.
     */
    public synchronized static void sendData(String strText) {
        Log.i("IETP", "sendData(), text = " + strText);
        JSONObject json = new JSONObject();
        try {
            json.put("methodname", "sendSearchKeyword");
            json.put("userId", PrefManager.getLoginId());
            json.put("keyword", strText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ready()) {
            client.sendData(json.toString().getBytes(), "SmartRCU");
            lastSended = System.currentTimeMillis();
        }
    }

    /**
     * Connects and registers through ready() first, then asks the box to drop this client. Returns
     * true only when the id the box reports equals the current clientInfo id, and it leaves
     * clientInfo itself unchanged.
     */
    public static boolean unregister() {
        Log.d("IETP", "called unregister()");
        ready();

        if (client == null) {
            Log.w("IETP", "unregister(), socket client is null");
            return false;
        }
        if (udid == null) {
            Log.w("IETP", "unregister(), udid is null");
            return false;
        }

        byte[] udid_bytes = udid.getBytes();

        // the key is every second byte of the udid
        key = new byte[udid_bytes.length / 2];
        // Same derivation as register(): for udid "ABCDEF" the key is "ACE", an odd length such as
        // "ABCDE" gives "AC", and a one-byte udid gives an empty key.
        for (int i = 0; i < key.length; i++) {
            key[i] = udid_bytes[i * 2];
        }

        Log.i("IETP", "unregister(), hint = " + byteToHex(udid_bytes));
        Log.i("IETP", "unregister(), key = " + byteToHex(key));

        IetpUnregisterResult result = null;
        int id = -1;
        try {
            result = client.unregister(udid_bytes, key);
            if (client != null && result != null) {
                id = result.getClientId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception or a null result leaves id at -1, which never matches an id held in
        // clientInfo, since only non-negative ids are stored there.
        boolean ret = clientInfo != null && id == clientInfo.getClientId();
        Log.i("IETP", "unregister(), clientId = " + id + ", clientInfo.id = " + (clientInfo == null ? null : clientInfo.getClientId()));

        return ret;
    }

    /**
     * Sets clientInfo and pushes it into the socket client. With force false, a stored
     * non-negative client id for the login is reused without contacting the box; otherwise the box
     * assigns one, which is then stored. Returns -99 when client or udid is missing, the new id on
     * success, or the negated server error code on refusal. It returns -1 when the call throws,
     * yields no result, or a stored id was reused.
     */
    private static int register(boolean force) {
        Log.d("IETP", "called register()-force : " + force);

        if (client == null) {
            Log.w("IETP", "register(), socket client is null");
            return -99;
        }
        if (udid == null) {
            Log.w("IETP", "udid is null");
            return -99;
        }

        String loginId = PrefManager.getLoginId();
        String ct = force ? null : PrefManager.getClientId(loginId);
        if (ct != null) {
            // A negative stored id such as "-1" is ignored, and the box is asked for a new one.
            int tempId = Integer.parseInt(ct);
            if (tempId < 0) {
                ct = null;
            }
        }

        byte[] udid_bytes = udid.getBytes();

        // the key is every second byte of the udid
        key = new byte[udid_bytes.length / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = udid_bytes[i * 2];
        }

        Log.i("IETP", "register(), key = " + byteToHex(key) + ", toStr = " + new String(key));
        IetpRegisterResult result = null;
        int ret = -1;
        if (ct == null) {
            Log.i("IETP", "register(), hint = " + byteToHex(udid_bytes) + ", toStr = " + new String(udid_bytes));
            try {
                result = client.register(udid_bytes, key);
                if (client != null && result != null) {
                    ret = result.getClientId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("IETP", "register(), clientId = " + ret);

            if (ret >= 0) {
                clientInfo = new IetpClientInfo(ret, key);

                PrefManager.storeClientId(loginId, String.valueOf(ret));
            } else if (result != null) {
                Log.e("IETP", "result = " + result.getErrorCode());
                ret = -result.getErrorCode();
            } else {
                Log.e("IETP", "result = null");
            }
        } else {
            Log.i("IETP", "register(), stored clientId = " + ct);
            clientInfo = new IetpClientInfo(Integer.parseInt(ct), key);
        }

        if (client != null && clientInfo != null) {
            client.setClientInfo(clientInfo);
        }

        return ret;
    }

    /**
     * Formats bytes for logs as len(n) followed by two-digit lowercase hex, with a space after
     * each pair of bytes: {0x0A, 0xFF, 0x01} gives "len(3), 0aff 01".
     */
    private static String byteToHex(byte[] data) {
        if (data == null) {
            return "NULL";
        }
        StringBuffer hex = new StringBuffer("len(");
        hex.append(data.length);
        hex.append("), ");
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0x000000ff) <= 0x0f) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(data[i] & 0x000000ff));
            if (i % 2 == 1) {
                hex.append(" ");
            }
        }
        return hex.toString();
    }
}
