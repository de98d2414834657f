/*
 * Talks to the remote account server over HTTP(S) using Apache HttpClient. authDevice pairs this
 * handset with an OTP and returns account and device data, getToken exchanges a login id and
 * device id for an access token, and getStbIP and deleteDevice call APIs with that token. Each
 * call builds a fresh client through getHttpClient with 5000 ms connect and read timeouts, reads
 * the whole response body into one string and parses it with org.json. Failures are logged and
 * turned into null, false or a status string rather than thrown. TLS trust comes from a
 * certificate bundled as a raw resource, which the nested socket factory loads.
 */
package com.belretra.windmill.smartrcu.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.belretra.windmill.smartrcu.R;
import com.belretra.windmill.smartrcu.SmartActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindmillService {

	private static X509Certificate cert;
	private static PublicKey publicKey;
	
	// 활성화된 네트워크가 있는지 체크
	public static boolean isNetworkAvailable(ConnectivityManager connectivityManager)
	    {
	    	boolean ret = false;
	        
	        // Every network is only logged; the result depends solely on whether an active network
	        // object exists, not on whether it is connected.
	        NetworkInfo[] all = connectivityManager.getAllNetworkInfo();
	        int i=0;
	        for(NetworkInfo info : all) {
	        	Log.d("WindmillService", "all[" + i++ +"] = " + info);
	        }
	        
	        {
	        	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	        	Log.d("WindmillService", "active = " + info);
	        	ret = (info!=null); 
	        }
	        
	        return ret;
	    }
	
	/**
	 * authDevice returns these as single-element arrays, which lets callers tell a failure apart
	 * from a five-element success.
	 */
	public static final String CAN_NOT_CONNECT = "can't connect to server";
	public static final String DUPLICATE_OTP = "duplicate otp";
	public static final String WRONG_OTP = "wrong otp";
	
	// stb ip 요청
	public static String getStbIP(String token) {
		// Without a token no request is made at all.
		if(token==null) {
			return null;
		}

		String url = BASE + "acms/api1/stbip?access_token=" + token;
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept","*/*");
		
		// Only the path is logged, which leaves out the access_token query parameter.
		Log.i("WindmillService", "getStbIP = " + get.getURI().getPath());
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient client = getHttpClient(httpParams);
        StringBuilder str = new StringBuilder();
	    try {
	        HttpResponse response = client.execute(get);
	        // Lines are joined without separators, which JSON parsing tolerates; an I/O failure
	        // leaves str empty or partial.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        String line = null;
	        while((line = reader.readLine()) != null)
	        {
	            str.append(line);
	        }
	        reader.close();
	    } catch (ClientProtocolException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
	        
        String jsonSrc = str.toString();
    	Log.i("WindmillService", "jsonSrc = " + jsonSrc);
        
        try {
			// An empty body makes the JSONObject constructor throw, so a failed request and a
			// response without "ip" both return null.
			JSONObject obj = new JSONObject(jsonSrc);
			if(obj.has("ip")) {
				String ret = obj.getString("ip");
				Log.d("WindmillService", "stbIP = " + ret);
				return ret;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	// loginId 와 deviceId 를 사용하여 token 요청
	public static String getToken(String loginId, String deviceId) {

		final String API_PATH = "userprofile/api1/auth/access_token";
		String url = BASE + API_PATH;

		HttpPost post = new HttpPost(url);
		
	    List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	    // Sent as a URL-encoded form holding the fixed client id and password together with the
	    // caller's login id and device id.
	    params.add(new BasicNameValuePair("client_id", CLIENT));
	    params.add(new BasicNameValuePair("login_id", loginId));
	    params.add(new BasicNameValuePair("password", PASSWORD));
	    params.add(new BasicNameValuePair("device_id", deviceId));
	    
	    try {
			post.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	    
		Log.i("WindmillService", "getToken = " + post.getURI().toString());
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient client = getHttpClient(httpParams);
        StringBuilder str = new StringBuilder();
	    try {
	        HttpResponse response = client.execute(post);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        String line = null;
	        while((line = reader.readLine()) != null)
	        {
	            str.append(line);
	        }
	        reader.close();
	    } catch (ClientProtocolException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
	        
        String jsonSrc = str.toString();
        
        try {
			JSONObject obj = new JSONObject(jsonSrc);
			// Returns null when the body is empty, is not JSON or has no access_token field; the
			// token itself is never logged.
			if(obj.has("access_token")) {
				String ret = obj.getString("access_token");
				Log.d("WindmillService", "token received");
				return ret;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	// 장치를 삭제하고 성공 여부를 반환
	public static boolean deleteDevice(String userId, String deviceId, String token) {
		final String API_PATH = "userprofile/api1/users/" + userId + "/devices/" + deviceId;
			
		String url = BASE + API_PATH + "?access_token=" + token; 
		
		HttpDelete del = new HttpDelete(url);
	    
		Log.i("WindmillService", "deleteDevice = " + del.getURI().getPath());
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient client = getHttpClient(httpParams);
        StringBuilder str = new StringBuilder();
	    try {
	        HttpResponse response = client.execute(del);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        String line = null;
	        while((line = reader.readLine()) != null)
	        {
	            str.append(line);
	        }
	        reader.close();
	    } catch (ClientProtocolException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
	        
        String jsonSrc = str.toString();
    	Log.i("WindmillService", "jsonSrc = " + jsonSrc);
        
        try {
			JSONObject obj = new JSONObject(jsonSrc);
			if(obj.has("result")) {
				String ret = obj.getString("result");
				Log.d("WindmillService", "result = " + ret);
				// Boolean.valueOf gives true only for "true" in any letter case; other result
				// text, a missing field or a failed request all give false.
				return Boolean.valueOf(ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;	
	}
	
	// otp 를 사용하여 인증(페어링) 수행 인증에 성공 하면 계정 id,name 을 모바일단말의 device id  를 반환함
	public static String[] authDevice(String mobileUdid, String otp) {
		
		final String API_PATH = "userprofile/api1/auth/authenticate/device";
		String url = BASE + API_PATH;
		
		HttpPost post = new HttpPost(url);

		// response 의 error.code 가 U0112 이면 중복 otp
		
	    List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	    params.add(new BasicNameValuePair("client_id", CLIENT));
	    params.add(new BasicNameValuePair("device_type", "HANDHELD"));
	    // device_name joins manufacturer and model with an underscore, and model_number repeats
	    // the model alone.
	    params.add(new BasicNameValuePair("device_name", Build.MANUFACTURER + "_" + Build.MODEL));
	    params.add(new BasicNameValuePair("model_number", Build.MODEL));
	    params.add(new BasicNameValuePair("otp", otp));
	    params.add(new BasicNameValuePair("device_udid", mobileUdid));
	    // The hash input is the client id, handset udid and otp concatenated in that order;
	    // changing the order or any field changes the value sent.
	    params.add(new BasicNameValuePair("hash", HashMaker.hash(CLIENT + mobileUdid + otp)));
	    
	    try {
			post.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	    
		Log.i("WindmillService", "authDevice = " + post.getURI().toString());
		Log.i("WindmillService", params.toString());
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient client = getHttpClient(httpParams);
        StringBuilder str = new StringBuilder();
	    try {
	        HttpResponse response = client.execute(post);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        String line = null;
	        while((line = reader.readLine()) != null)
	        {
	            str.append(line);
	        }
	        reader.close();
	    } catch (ClientProtocolException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
	   
	    // A completely empty body means the request failed or returned nothing, and it is reported
	    // as CAN_NOT_CONNECT before any parsing.
	    if(str.length() == 0) {
	    	return new String[] {CAN_NOT_CONNECT};
	    }
	    
        String jsonSrc = str.toString();

    	Log.i("WindmillService", "jsonSrc = " + jsonSrc);
        
    	{
            JSONObject obj = null;
	    	try {
				obj = new JSONObject(jsonSrc);
				// org.json's get throws when "error" is absent; the catch swallows that, and
				// because obj is already set, a normal success response continues to the parsing
				// below.
				Object error = obj.get("error");
				Log.d("WindmillService", "obj = " + error);
				if(error != null) {
					JSONObject errorObj = (JSONObject) error;
					String status = errorObj.getString("status");
					String code = errorObj.getString("code");
					String message = errorObj.getString("message");
					Log.d("WindmillService", "status = " + status + ", code = " + code + ", message = " + message);
					// Only the duplicate code is singled out; any other error response falls
					// through, fails to find "family" and ends as WRONG_OTP.
					if(CODE_DUPLICATE_OTP.equals(code)) {
						return new String[] {DUPLICATE_OTP};
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 응답이 JSON 이 아닌 경우
			if(obj == null) {
				return new String[] {WindmillService.WRONG_OTP};
			}
			
			try {
			    Log.d("WindmillService", obj.toString());
			    
			    //  family.[].device_type=="stb".device_udid 에서 stbUdid 획득
			    String stbUdid = "";
			    String stbModelNumber="";
			    JSONObject familyObj = obj.getJSONObject("family");
			    JSONArray array  = familyObj.getJSONArray("devices");
			    // Takes the first device whose type is "stb"; if there is none, stbUdid and
			    // stbModelNumber stay "" and are still returned.
			    for(int k=0; k < array.length(); k++) {
			    	JSONObject deviceObj = array.getJSONObject(k);
			    	String deviceType = deviceObj.getString("device_type");
			    	if(!"stb".equals(deviceType)) 
			    		continue;
			    	
			    	stbUdid = deviceObj.getString("device_udid");
			    	stbModelNumber = deviceObj.getString("model_number");
			    	Log.d("WindmillService", "stbUdid = " + stbUdid);
			    	Log.d("WindmillService", "stbModelNumber = " + stbModelNumber);
			    	break;
			    }
			    
			    
			    // family.id 로 부터 계정 id 를 추출
			    String id = familyObj.getString("id");
			    String name = familyObj.getString("name");
			    Log.d("WindmillService", "id = " + id + ", name = " + name);

			    // 응답에서 모바일단말 device_id 를 추출하여 반환 
			    array  = obj.getJSONArray("devices");
			    for(int i=0; i < array.length(); i++) {
			    	JSONObject device = array.getJSONObject(i);
			    	String curMobileUdid = device.getString("device_udid");
			    	if(mobileUdid.equals(curMobileUdid)) {
					    String deviceId = device.getString("id");
						Log.d("WindmillService", "device_id = " + deviceId);
				    	
				    	// The order is id, name, deviceId, stbUdid, stbModelNumber, and callers
				    	// must read it in that order.
				    	return new String[] {id, name, deviceId, stbUdid, stbModelNumber};
			    	}
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		return new String[] {WindmillService.WRONG_OTP};
	}
	
	private static final String BASE = "https://proxy.operator.example/";
	private static final String CLIENT = "YOUR_CLIENT_ID";
	private static final String PASSWORD = "YOUR_PASSWORD";

	private static final String CODE_DUPLICATE_OTP = "U0112";

	/**
	 * Builds a client with a thread-safe connection manager whose https scheme on port 443 uses
	 * TrustedSSLSocketFactory; the key store starts empty and receives the bundled certificate in
	 * that factory's constructor.
	 */
	private static DefaultHttpClient getHttpClient(HttpParams params) {
		 Log.d("ContentValues", "getHttpClient() called. params : " +  params);
	    DefaultHttpClient ret;
	    try {
	    	 KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    	 trustStore.load(null, null);
	    	    
	        SSLSocketFactory sf = new TrustedSSLSocketFactory(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	    
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	    
	        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
	        ret = new DefaultHttpClient(ccm, params);
	    	        
	    } catch (Exception e) {
	        // Any setup exception, including a failure to read the certificate resource, falls
	        // back to a plain DefaultHttpClient built without the passed params, so the 5000 ms
	        // timeouts do not apply to it.
	        ret = new DefaultHttpClient();
	    }
	    
	    return ret;
	}
	
	// 앱에 포함된 서버 인증서만 신뢰하는 소켓 팩토리
	private static class TrustedSSLSocketFactory extends SSLSocketFactory {
		
		/**
		 * Field initializers run after super(ks) returns, so sslContext already exists when the
		 * constructor body initializes it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustedSSLSocketFactory(KeyStore ks) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			super(ks);
		    	 
		    	 try {
					// Reads the raw resource through SmartActivity.context; if that throws, the
					// exception propagates to getHttpClient, which falls back to the default
					// client. The parsed certificate is kept in the static cert field.
					cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(SmartActivity.context.getResources().openRawResource(R.raw.server_crt_live));
	    	 		// Adding it under alias "ca" to the otherwise empty store makes this
	    	 		// certificate the only trust anchor for the TrustManagerFactory below.
	    	 		ks.setCertificateEntry("ca", cert);
					
					// Create a TrustManager that trusts the CAs in our KeyStore
					String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
					tmf.init(ks);
					sslContext.init(null, tmf.getTrustManagers(), null);
					
				} catch (CertificateException e) {
					e.printStackTrace();
				}
		     }

		/**
		 * Both socket overrides go through sslContext, so connections use the trust managers built
		 * from the bundled certificate rather than the parent class's own setup.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
}
