/*
 * Stores pairing and account settings in Android SharedPreferences. A shared "rcu_base" file holds
 * the current login_id and a JSON string under "stbList" whose array lists each paired account's
 * list_idx, login_id and name. Each account also gets its own preferences file, named by its login
 * id, for device_id, stbUdid, stb_model_number and client_id. setContext must run before any other
 * method, because every method reads the static base or context fields. storePairing appends to
 * the list and fills the per-account file, the lookups reparse the JSON on every call, and delete
 * removes an entry and renumbers the rest.
 */
package com.belretra.windmill.smartrcu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 설정 정보를 저장 하고 불러오는 인터페이스(Shared Preference 로 구현됨) 
public class PrefManager {

	/**
	 * Both fields stay null until setContext runs, so any call made before then throws
	 * NullPointerException.
	 */
	private static Context context;
	private static SharedPreferences base;

	public static void setContext(Context context) {
		PrefManager.context = context;
		// Mode 0 is Context.MODE_PRIVATE.
		base = context.getSharedPreferences("rcu_base", 0);
	}

	// 페어링 되었는지 체크
	public static boolean isPaired() {
		String id = base.getString("login_id", null);
		// An empty stored id counts as not paired, the same as a missing one.
		boolean ret = (id != null && id.length() > 0);
		Log.d("PrefManager", "isPaired(), ret = " + ret + ", loginId = " + id);
		return ret;
	}

	// 로그인 아이디를 반환
	public static String getLoginId() {
		String loginId = base.getString("login_id", null);
		Log.d("PrefManager", "getLoginId(), loginId = " + loginId);
		return loginId;
	}

	// 로그인 아이디 저장
	public static void setLoginId(String loginId) {
		Log.d("PrefManager", "setLoginId(), loginId = " + loginId);
		// Passing null removes the key, so isPaired returns false afterwards; commit writes
		// synchronously.
		if (loginId == null) {
			base.edit().remove("login_id").commit();
		} else {
			base.edit().putString("login_id", loginId).commit();
		}
	}

	// 마지막 로그인 계정의 리스트 위치를 반환
	public static int getIdxLastLogin() {
		// Defaults to "" so the equals check below never meets null; if nothing matches or the
		// list cannot be parsed, the result stays 0, the first entry.
		String lastLoginId = base.getString("login_id", "");
		int ret = 0;
		try {
			// With the "{}" default there is no stbList key, so getJSONArray throws, the catch
			// runs and 0 is returned.
			JSONArray arr = new JSONObject(base.getString("stbList", "{}")).getJSONArray("stbList");
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				if(o.getString("login_id").equals(lastLoginId)) {
					ret = i;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("PrefManager", "getIdxLastLogin(), lastLoginId = " + lastLoginId + ", ret = " + ret);

		return ret;
	}
	
	// 주어진 idx 에 해당 하는 계정의 loginId 를 반환
	public static String getLoginId(int idx) {
		String name = null;
		String ret = "";
		try {
			JSONObject data = new JSONObject(base.getString("stbList", "{}"));
			Log.d("PrefManager", "getLoginId(), idx = " + idx + ", data = " + data.toString(1));
			JSONArray arr = data.getJSONArray("stbList");
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				// There is no break, so the whole list is walked, and an idx outside 0..length-1
				// leaves ret as "".
				if(i == idx) {
					ret = o.getString("login_id");
					name = o.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("PrefManager", "getLoginId(), name = " + name + ", ret = " + ret);
		return ret;
	}

	// name, listIdx 정보로 해당 loginId를 반환함 
	public static String getLoginId(String name, int ix) {
		String ret = "";
		try {
			JSONObject data = new JSONObject(base.getString("stbList", "{}"));
			JSONArray arr = data.getJSONArray("stbList");
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				String name2 = o.getString("name");
				int ix2 = o.getInt("list_idx");
				// Both name and list_idx must match; with duplicates the last matching entry wins,
				// and no match returns "".
				if(name2.equals(name) && ix2==ix) {
					ret = o.getString("login_id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("PrefManager", "getLoginId(), name = " + name + ", ret = " + ret);
		return ret;
	}

	// loginId 정보로 해당 name 을 반환함 
	public static String getStbName(String loginId) {
		String ret = "";
		try {
			JSONObject data = new JSONObject(base.getString("stbList", "{}"));
			JSONArray arr = data.getJSONArray("stbList");
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				String loginId2 = o.getString("login_id");
				// The last matching entry wins, and an unknown login id gives "".
				if(loginId2.equals(loginId)) {
					ret = o.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("PrefManager", "getStbName(), ret = " + ret);
		return ret;
	}
	
	// 입력된 계정에 해당 하는 device Id 를 반환
	public static String getDeviceId(String loginId) {
		// Each account has its own preferences file named after its login id, filled by
		// storePairing; this returns null until a pairing has been stored.
		SharedPreferences p = context.getSharedPreferences(loginId, 0);
		String deviceId = p.getString("device_id", null);
		Log.d("PrefManager", "getDeviceId(), loginId = " + loginId + ", deviceId = " + deviceId);
		return deviceId;
	}
	
	// UDID 를 반환
	public static String getStbUdid(String loginId) {
		SharedPreferences p = context.getSharedPreferences(loginId, 0);
		String retStr = p.getString("stbUdid", null);
		Log.d("PrefManager", "getStbUdid(), loginId = " + loginId + ", stbUdid = " + retStr);
		return retStr;
	}

	// 입력된 계정의 STB 모델명 가져오기 
	public static String getStbModelNumber(String loginId) {
		// The guard matters because getStbModelNumber() passes getLoginId(), which is null when
		// nothing is paired.
		if(loginId==null) 
			return null;
		
		SharedPreferences p = context.getSharedPreferences(loginId, 0);
		String retStr = p.getString("stb_model_number", null);
		Log.d("PrefManager", "getStbModelNumber(), loginId = " + loginId + ", stbModelNumber = " + retStr);
		return retStr;
	}

	// 모델명 현재 STB 것으로 
	public static String getStbModelNumber() {
		return getStbModelNumber(getLoginId()); 
	}

	
	// clientId 반환
	public static String getClientId(String loginId) {
		SharedPreferences p = context.getSharedPreferences(loginId, 0);
		String clientId = p.getString("client_id", null);
		Log.d("PrefManager", "getClientId(), loginId = " + loginId + ", clientId = " + clientId);
		return clientId;
	}

	// clientId 저장
	public static void storeClientId(String loginId, String clientId) {
		SharedPreferences p = context.getSharedPreferences(loginId, 0);
		// A null value clears the stored client id instead of writing null.
		if (clientId == null) {
			p.edit().remove("client_id").commit();
		} else {
			p.edit().putString("client_id", clientId).commit();
		}
	}
	
	// 딜리트, loginId 정보를 제거
	public static String delete(String loginId) {
		String name = null;
		String ret = null;
		try {
			JSONObject data = new JSONObject(base.getString("stbList", "{}"));
			JSONArray arr = data.getJSONArray("stbList");
			JSONArray arr2 = new JSONArray();
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				String loginId2 = o.getString("login_id");
				// Kept entries get list_idx reset to their new position, so indices stay 0..n-1
				// with no gaps: deleting B from A(0),B(1),C(2) leaves A(0),C(1).
				if(!loginId2.equals(loginId)) {
					o.put("list_idx", arr2.length());
					arr2.put(o);
				} else {
					ret = loginId2;
					name = o.getString("name");
				}
			}
			// The list is rewritten even when no entry matched, and ret stays null in that case;
			// login_id and the per-account file are left untouched.
			data.put("stbList", arr2);
			
			String jsonStr = data.toString(); 
			base.edit().putString("stbList", jsonStr).commit();
			Log.d("PrefManager", "delete(), name = " + name + "id = " + ret + 
					", stbList = " + data.toString(1));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	// 페어링 되어 있는 고객 리스트를 반환
	public static ArrayList<String> getPairedList() {
		// Names come out in stored order, so position i matches list_idx and the index taken by
		// getLoginId(int).
		ArrayList<String> list = new ArrayList<String>();
		try {
			String data = base.getString("stbList", "{}");
			JSONArray arr = new JSONObject(data).getJSONArray("stbList");
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				String name = o.getString("name");
				list.add(name);
				Log.d("PrefManager", "getPairedList(), [" + i + "] = " + name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	// 페어링 정보를 저장 
	public static void storePairing(String loginId, String name, String deviceId,
			String stbUdid, String stbModelNumber) {

		Log.d("PrefManager", "storePairing(), loginId = " + loginId
				+ ", name = " + name + ", deviceId = " + deviceId + ", stbUdid = " + stbUdid
				+ ", stbModelNumber = " + stbModelNumber);

		// 오류가 나면 기존 리스트를 그대로 저장함
		String jsonStr = base.getString("stbList", "{}");
		try {
			JSONObject data = new JSONObject(jsonStr);
			
			// Creates the array on the first pairing, when the stored value is still the "{}"
			// default.
			if(data.has("stbList")==false) {
				data.put("stbList", new JSONArray());
			}
			
			JSONArray arr = data.getJSONArray("stbList");
			boolean registered = false;
			for(int i=0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				String loginId2 = o.getString("login_id");
				// An already listed login id is not added again and keeps its old name; only the
				// per-account values below are refreshed.
				if(loginId2.equals(loginId)) {
					registered = true;
					break;
				}
			}
			
			if(!registered) {
				// 고객단위 리스트를 새로 갱신하며 추가함 
				JSONObject o2 = new JSONObject();
				// A new entry takes the current array length as list_idx, which matches its
				// position: with two entries stored, the new one gets 2.
				o2.put("list_idx", arr.length());
				o2.put("login_id", loginId);
				o2.put("name", name);
				arr.put(o2);
			}
			
			// Reached only when parsing succeeded; on JSONException jsonStr keeps the original
			// stored text, which is then written back unchanged.
			jsonStr = data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}	

		base.edit().putString("stbList", jsonStr).commit();
		Log.d("PrefManager", "storePairing(), stbList = " + jsonStr);
		
		
		// These three values are written on every call, even for an already registered account,
		// each with its own commit.
		SharedPreferences p = context.getSharedPreferences(loginId, 0);
		p.edit().putString("device_id", deviceId).commit();
		p.edit().putString("stbUdid", stbUdid).commit();
		p.edit().putString("stb_model_number", stbModelNumber).commit();
	}

	// 모든 정보를 포멧(초기화) 시킴
	public static void format() {
		// Only the rcu_base file is cleared; the per-account files keyed by login id keep their
		// device and client values.
		base.edit().clear().commit();
	}

	/**
	 * Held in memory only, so it is null again after a process restart until setToken runs.
	 */
	private static String token;
	public static void setToken(String token) {
		PrefManager.token = token;
	}

	public static String getToken() {
		return token;
	}
}
