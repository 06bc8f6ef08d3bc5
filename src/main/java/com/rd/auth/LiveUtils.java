/*
 * Static helpers for the live-service endpoints. Each one builds a form map or a JSON body holding
 * a uid or liveid and hands it to RdHttpClient, either asynchronously through postForm or
 * postBody, or blocking through postSync or uploadFiles. initApp must run first, because it stores
 * the credentials RdHttpClient signs every request with. It also builds the device-info string
 * kept in a static field.
 */
package com.rd.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

 public class LiveUtils {
	public static void initApp(Context ctx, String appkey, String appsecret) {
		RdHttpClient.setCredentials(appkey, appsecret);
		initDeviceinfo(ctx);
	}

	public static void getUserinfo(AsyncHttpResponseHandler res, String uid) {
		HashMap<String, String> userparams = new HashMap<String, String>();
		userparams.put("uid", uid);

		// The uid is sent as a form field, and the response reaches res through its callbacks.
		RdHttpClient.postForm("http://live.example/api/live/getuserinfo", res, userparams);
	}
//   提交直播间ID  url返回上传地址
	public static void getuploadpath(AsyncHttpResponseHandler res, String liveid) {
		// Sends {"liveid": ...} as a JSON body; the reply arrives asynchronously at res.
		JSONObject userparams = new JSONObject();
		try {
			userparams.put("liveid", liveid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RdHttpClient.postBody("http://live.example/api/live/getuploadpath", res, userparams.toString());
	}

	/**
	 * Blocking variant that runs on the calling thread and returns the trimmed response, or null
	 * on an I/O error or a non-200 status.
	 */
	public static String getuploadpath(String liveid) {
		JSONObject userparams = new JSONObject();
		try {
			userparams.put("liveid", liveid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return RdHttpClient.postSync("http://live.example/api/live/getuploadpath", userparams.toString(), null);
	}

	/**
	 * Uploads one file under the form field upfile, with liveid as a second field, and blocks; it
	 * returns an empty string on failure.
	 */
	public static String postFile(String url, String paths, String liveid) {

		HashMap<String, String> filesmap = new HashMap<String, String>();
		HashMap<String, String> paramsmap = new HashMap<String, String>();
		filesmap.put("upfile", paths);
		paramsmap.put("liveid", liveid);
		return RdHttpClient.uploadFiles(null, url, filesmap, paramsmap);
	}

	public static void getinfo(AsyncHttpResponseHandler res, String liveid) {
		HashMap<String, String> paramsmap = new HashMap<String, String>();
		paramsmap.put("liveid", liveid);
		RdHttpClient.postForm("http://live.example/api/live/getinfo", res, paramsmap);
	}

	/**
	 * The status goes as a string inside the JSON, and the null handler means nobody receives the
	 * result.
	 */
	private static void postLiveStatus(String liveid, int status) {
		JSONObject userparams = new JSONObject();
		try {
			userparams.put("liveid", liveid);
			userparams.put("status", Integer.toString(status));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RdHttpClient.postBody("http://live.example/api/live/setliveid", null, userparams.toString());
	}

	// 设置重连
	public static void setReconnection(String liveid) {
		// A null or empty id sends no request; the same guard appears in each status setter below.
		if (!TextUtils.isEmpty(liveid)) {
			postLiveStatus(liveid, 2);
		}

	}

	// 设置直播结束
	public static void setLiveEnd(String liveid) {
		if (!TextUtils.isEmpty(liveid)) {
			postLiveStatus(liveid, 4);
		}
	}

	// 设置暂停
	public static void setLivePausing(String liveid) {
		if (!TextUtils.isEmpty(liveid)) {
			postLiveStatus(liveid, 3);
		}
	}

	/**
	 * Keeps this placeholder until initDeviceinfo replaces it.
	 */
	private static String deviceInfo = "未知";

	public  static String getDeviceInfo() {
		return deviceInfo;
	}

	// 设备信息引导
	public static  void initDeviceinfo(Context context) {
		// The result looks like "Model=X&VN=1.0&VC=3&OS=...&PRODUCT=...". With a null context, or
		// when the package lookup throws, only the Model part is kept.
		StringBuilder info = new StringBuilder(100);
		info.append("Model=" + Build.MODEL);
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo;
			try {
				packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				info.append("&VN=" + packageInfo.versionName);
				info.append("&VC=" + packageInfo.versionCode);
				info.append("&OS=" + Build.VERSION.RELEASE);
				info.append("&PRODUCT=" + Build.PRODUCT);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		deviceInfo = info.toString();
	}
	
	
	public static void getliveuser(AsyncHttpResponseHandler res) {
		// Posts with a null body, and the request still carries the signed auth values.
		RdHttpClient.postBody("http://live.example/api/live/getliveuser", res, null);
	}

}
