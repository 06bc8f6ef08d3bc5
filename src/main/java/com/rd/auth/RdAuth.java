/*
 * Validates the app key and secret through the native library loaded in the static block, and
 * exposes the per-module feature flags that library returns. init must be called first: it stores
 * the Context the preference helpers and getJniRtmp depend on, cuts the secret to 32 characters,
 * and builds a signed header string for native checkAppkey along with the previously saved secret.
 * getUidRtmp ends any live id saved from an earlier session before requesting a new push address.
 * getJniRtmp records the returned live id in the "data" preferences and broadcasts the raw
 * response to the app's own package.
 */
package com.rd.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RdAuth {

	static {
		// The native methods below are bound by this library, so it must load before any of them
		// is called.
		System.loadLibrary("rdauth");
	}

	private static Context context;
	private static String[] flags;

	/**
	 * SDK验证
	 */
	public static void init(Context _context, String appKey, String appSecret) {
		if (_context == null) {
			Log.e("RdAuth", "init failed _context is null");
			return;
		}
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
			Log.e("RdAuth", "init failed appKey or AppSecret is null");
			return;
		}
		context = _context;

		// load data
		String oldsecret = getAppSecret();
		// On first run nothing is stored yet, so the old secret falls back to the one passed in.
		if (TextUtils.isEmpty(oldsecret)) {
			oldsecret = appSecret;
		}
		// new secret
		String newsecret = null;
		// Only the first 32 characters are used as the token and signing key; for example, a
		// 40-character secret is cut to its first 32.
		if(appSecret.length() > 32){
			newsecret = appSecret.substring(0, 32);
		}else{
			newsecret = appSecret;
		}
		// run authentication
		checkAppkey(appKey, newsecret,context.getPackageName(), buildAuthHeader(appKey, newsecret),
				oldsecret);
	}

	public static native boolean inited();

	/**
	 * build auth headers
	 */
	private static String buildAuthHeader(String appKey, String secret) {
		// The header is one string of Name:value pairs joined by '_', such as
		// "Appkey:k_Nonce:1234566_Timestamp:<millis>_Signature:<sign result>". The timestamp makes
		// each call's signature input differ.
		String timestamp = Long.toString(System.currentTimeMillis());
		String nonce = "1234566";
		String signature = Signer.sign(secret + nonce + timestamp);

		StringBuilder headerbuilder = new StringBuilder();
		headerbuilder.append("Appkey" + ":" + appKey + "_");
		headerbuilder.append("Nonce" + ":" + nonce + "_");
		headerbuilder.append("Timestamp" + ":" + timestamp + "_");
		headerbuilder.append("Signature" + ":" + signature);
		return headerbuilder.toString();
	}

	/** 保存AppSecret **/
	private static void saveData(String appSecret) {
		// commit writes synchronously to the same "data" file and key that getAppSecret reads.
		SharedPreferences.Editor editor = context.getSharedPreferences("data",
				Context.MODE_PRIVATE).edit();
		editor.putString("appSecret", appSecret);
		editor.commit();
		editor = null;
	}

	private static String getAppSecret() {
		String str = context.getSharedPreferences("data", Context.MODE_PRIVATE)
				.getString("appSecret", "");
		return str;
	}

	private static String getLastLiveId() {
		// Needs context set by init, and returns an empty string when no id has been saved.
		return context.getSharedPreferences("data",
				Context.MODE_PRIVATE).getString("lastLiveId", "");
	}

	private static void saveLastLiveId(String liveid) {
		// Silently does nothing until init has set a context.
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"data", Context.MODE_PRIVATE).edit();
			editor.putString("lastLiveId", liveid);
			editor.commit();
		}
	}

	private native static void checkAppkey(String appKey, String token, String packagname,
			String http_str, String oldtoken);

	/**
	 * 功能是否开启
	 * */
	private static native String enable();

	private static boolean enabled(int idx) {
		// The native string is fetched once and cached. It is split on '-', so for example
		// "1-1-0-1-0-0-1" yields seven flags with index 2 off.
		if (flags == null) {
			// 各模块开启标识，以 - 分隔
			String flag = enable();
			// 模块标识
			flags = flag.split("-");
		}
		boolean enable = true;
		// Any count other than seven leaves every module reported as enabled.
		if (flags != null && flags.length == 7) {
			enable = flags[idx].equals("1");
		}
		return enable;
	}

	public static boolean enableLiveBase() {
		return enabled(0);
	}

	public static boolean enableLiveYun() {
		return enabled(1);
	}

	public static boolean enableYunYun() {
		return enabled(2);
	}

	public static boolean enableEditorBase() {
		return enabled(3);
	}

	public static boolean enableEditorAdv() {
		return enabled(4);
	}

	public static boolean enableScreenBase() {
		return enabled(5);
	}

	public static boolean enableScreenAdv() {
		return enabled(6);
	}

	public static void getUidRtmp(final String uid) {
		String liveid = getLastLiveId(); // 上一次开播的liveid,返回上一次liveid
		// With a previous id, the end request goes out first, and the new request waits 500 ms on
		// a Handler bound to the calling thread, which therefore needs a Looper.
		if (!TextUtils.isEmpty(liveid)) { // 上一场liveid不为空则结束
			LiveUtils.setLiveEnd(liveid);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getLiveRtmp(uid);
				}
			}, 500);
		} else {
			getLiveRtmp(uid);
		}
		
	}

	private native static void getLiveRtmp(String uid);

	private static void getJniRtmp(String str) {
		if (!TextUtils.isEmpty(str)) {
			// On code 200 the new liveid is saved; on any other code the stored id is ended and
			// cleared, so it is not ended again later.
			try {
				JSONObject obj = new JSONObject(str);
				if (obj.getInt("code") == 200) {
					// 保存直播id
					JSONObject data = obj.getJSONObject("data");
					String liveid = data.optString("liveid", "");
					saveLastLiveId(liveid);
				} else {
					String liveid = getLastLiveId();
					if (!TextUtils.isEmpty(liveid)) {
						LiveUtils.setLiveEnd(liveid);
						saveLastLiveId("");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The broadcast is sent even when str is empty or not valid JSON, and setPackage limits
		// delivery to this app.
		Intent intent = new Intent("thisrdjnirtmp推流地址");
		intent.putExtra("pushrtmpdata", str);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * 清空liveid
	 * */
	public static void clear() {
		// Stores an empty id, so the next getUidRtmp skips the end request.
		saveLastLiveId("");
	}
}
