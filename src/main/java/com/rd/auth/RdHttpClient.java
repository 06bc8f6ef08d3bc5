/*
 * Static HTTP layer used by LiveUtils. Each request carries Appkey, Nonce, Timestamp and Signature
 * values, where Signature is the SHA-1 hex of secret + nonce + timestamp using the credentials
 * from setCredentials. postForm and postBody pass those values to a lazily created
 * RequestExecutor. postSync and uploadFiles instead open a connection through openConnection and
 * block the caller, writing multipart parts around a random Base64 boundary and returning the
 * response text.
 */
package com.rd.auth;

import android.text.TextUtils;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

class RdHttpClient {

	/**
	 * Set by setCredentials; before that, buildAuthParams concatenates a null secret as the text
	 * "null".
	 */
	private static String appKey;

	private static String appSecret;

	private static RequestExecutor engine;

	public static void setCredentials(String appkey, String appsecret) {
		appKey = appkey;
		appSecret = appsecret;
	}

	/**
	 * Each byte is masked with 0xFF and one-digit values are zero-padded, so 0x0A becomes "0a" and
	 * the result has two hex characters per digest byte. Input bytes use the platform default
	 * charset, and an empty string is returned if SHA-1 is unavailable.
	 */
	static String sha1(String str) {
		try {
			MessageDigest messageDigest;
			messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(str.getBytes());
			byte[] digest = messageDigest.digest();
			StringBuffer hexStringBuffer = new StringBuffer();
			String shaHex = "";
			for (int i = 0; i < digest.length; i++) {
				shaHex = Integer.toHexString(digest[i] & 0xFF);
				if (shaHex.length() < 2) {
					hexStringBuffer.append(0);
				}
				hexStringBuffer.append(shaHex);
			}
			return hexStringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Called once per request, so each request gets a fresh timestamp and signature; for example,
	 * secret "s" at timestamp 1000 hashes "s12345661000".
	 */
	private static HashMap<String, String> buildAuthParams() {
		String timestamp = Long.toString(System.currentTimeMillis());
		String nonce = "1234566";
		String signature = sha1(appSecret + nonce + timestamp);

		HashMap<String, String> myAuthparam = new HashMap<String, String>();
		myAuthparam.put("Appkey", appKey);
		myAuthparam.put("Nonce", nonce);
		myAuthparam.put("Timestamp", timestamp);
		myAuthparam.put("Signature", signature);
		return myAuthparam;
	}

	/**
	 * synchronized, so concurrent first calls still create only one executor, which is then shared
	 * by all later requests.
	 */
	private static synchronized RequestExecutor getEngine() {
		if (engine == null) {
			engine = new RequestExecutor();
		}
		return engine;
	}

	/**
	 * Post request with form of formated content body.
	 * 
	 * @param absoluteUrl
	 *            Url.
	 * @param responseHandler
	 *            Response handler.
	 * @param params
	 *            Parameters.
	 */
	public static void postForm(String absoluteUrl,
			AsyncHttpResponseHandler responseHandler,
			HashMap<String, String> params) {
		getEngine().execute(null, absoluteUrl, responseHandler, params, null,
				buildAuthParams());
	}

	/**
	 * Post request with form of json content body
	 * 
	 * @param absoluteUrl
	 *            Url.
	 * @param responseHandler
	 *            Response handler.
	 * @param body
	 *            Content body.
	 */
	public static void postBody(String absoluteUrl,
			AsyncHttpResponseHandler responseHandler, String body) {
		getEngine().execute(null, absoluteUrl, responseHandler, null, body,
				buildAuthParams());
	}

	/**
	 * Post request with form of content bodys.
	 * 
	 * @param absoluteUrl
	 *            Url.
	 * @param body
	 *            Content body.
	 * @param params
	 *            Parameters.
	 */
	public static String postSync(String absoluteUrl, String body,
			HashMap<String, String> params) {
		// Stays null if no connection opens, on IOException, or on a non-200 status.
		String result = null;
		HttpURLConnection urlConn = openConnection(absoluteUrl);
		if (null != urlConn) {
			try {
				Random random = new Random();
				byte[] buf = new byte[16];
				random.nextBytes(buf);

				// 16 random bytes encode to a 24-character Base64 boundary; NO_WRAP keeps a
				// trailing newline out of the header value.
				String boundaryStr = Base64.encodeToString(buf, Base64.NO_WRAP);
				String contentType = "multipart/form-data;boundary="
						+ boundaryStr;
				// The multipart Content-Type is set only when params exist, and a body-only call
				// sets no Content-Type here.
				if (null != params) {
					urlConn.setRequestProperty("Content-Type", contentType);
				}
				urlConn.connect();

				DataOutputStream dos = new DataOutputStream(
						urlConn.getOutputStream());
				// Closing delimiter, written once after all parts.
				String endline = "\r\n--" + boundaryStr + "--\r\n";

				if (null != params) {
					StringBuffer sb = new StringBuffer();

					Iterator<Entry<String, String>> it = params.entrySet()
							.iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pair = it.next();
						// Each field is written as CRLF, --boundary, CRLF, a Content-Disposition
						// line with the unquoted field name, a blank line, then the value.
						sb.append("\r\n").append("--").append(boundaryStr)
								.append("\r\n");
						sb.append("Content-Disposition: form-data; name=")
								.append(pair.getKey()).append("\r\n\r\n");
						sb.append(pair.getValue());
					}
					String part = sb.toString();

					byte[] headBuff = part.getBytes("UTF-8");
					dos.write(headBuff);
					dos.write(endline.getBytes("UTF-8"));
				}

				// A non-empty body is written after any multipart section.
				if (!TextUtils.isEmpty(body)) {
					byte[] headBuff = body.getBytes("UTF-8");
					dos.write(headBuff);
				}

				// getResponseCode sends the request, so every write has to come before it.
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStreamReader is = new InputStreamReader(
							urlConn.getInputStream(), "UTF-8");
					char ch;
					StringBuffer sb = new StringBuffer();
					while ((ch = (char) is.read()) != (char) -1) {
						sb.append(ch);
					}

					if (sb.length() > 0) {
						result = sb.toString().trim();
					}

					if (dos != null) {
						dos.flush();
						dos.close();
					}

					urlConn.disconnect();
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				urlConn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Opens a POST connection carrying the auth headers; null on failure.
	 */
	private static HttpURLConnection openConnection(String urlStr) {
		// The auth values are added as headers after Connection and Charset. Null is returned when
		// the URL is malformed or opening the connection fails.
		HttpURLConnection conn = null;
		try {

			URL httpUrl = new URL(urlStr);
			conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");

			HashMap<String, String> authParams = buildAuthParams();
			if (authParams != null) {
				Set<Entry<String, String>> hs = authParams.entrySet();
				for (Entry<String, String> e : hs) {
					conn.addRequestProperty(e.getKey(), e.getValue());
				}
			}
			return conn;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * upload progress listener
	 */
	public static interface IUploadProgress {
		/**
		 * Receives an integer percent of the combined byte length of all files.
		 */
		public void onProgress(int progress);
	}

	/**
	 * Post request file upload with multi part form of content bodys.
	 * 
	 * @param listener
	 *            Upload progress listener, may be null.
	 * @param absoluteUrl
	 *            Url.
	 * @param files
	 *            Form field names mapped to file paths.
	 * @param params
	 *            Parameters.
	 */
	public static String uploadFiles(IUploadProgress listener,
			String absoluteUrl, HashMap<String, String> files,
			HashMap<String, String> params) {

		// Returns an empty string on any failure, including a connection that could not be opened.
		String result = "";
		try {
			HttpURLConnection urlConn = openConnection(absoluteUrl);
			if (null == urlConn) {
				return result;
			}

			Random random = new Random();
			byte[] buf = new byte[16];
			random.nextBytes(buf);

			String boundaryStr = Base64.encodeToString(buf, Base64.NO_WRAP);
			String contentType = "multipart/form-data;boundary=" + boundaryStr;

			urlConn.setRequestProperty("Content-Type", contentType);
			urlConn.connect();
			DataOutputStream dos = new DataOutputStream(
					urlConn.getOutputStream());

			String endline = "\r\n--" + boundaryStr + "--\r\n";

			if (null != params) {
				StringBuffer sb = new StringBuffer();

				Iterator<Entry<String, String>> it = params.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pair = it.next();
					sb.append("\r\n").append("--").append(boundaryStr)
							.append("\r\n");
					sb.append("Content-Disposition: form-data; name=")
							.append(pair.getKey()).append("\r\n\r\n");
					sb.append(pair.getValue());
				}
				String part = sb.toString();
				byte[] headBuff = part.getBytes("UTF-8");
				dos.write(headBuff);
			}

			// A first pass sizes every file so progress can be measured against their combined
			// length. Both passes iterate the same unchanged HashMap, so fileArray[fileIndex]
			// lines up with each entry in the second loop.
			File[] fileArray = new File[files.size()];
			long filesLength = 0;

			int index = 0;
			Set<Map.Entry<String, String>> set = files.entrySet();
			for (Map.Entry<String, String> entry : set) {
				fileArray[index] = new File(entry.getValue());
				filesLength += fileArray[index].length();

				index++;
			}

			int fileIndex = 0;
			set = files.entrySet();
			for (Map.Entry<String, String> entry : set) {
				File file = fileArray[fileIndex];

				StringBuffer fileHead = new StringBuffer();
				fileHead.append("\r\n").append("--").append(boundaryStr)
						.append("\r\n");
				// For example, this produces name=upfile; filename=a.jpg, then
				// Content-Type:image/jpg and a blank line before the raw bytes.
				fileHead.append(
						"Content-Disposition: form-data; name=" + entry.getKey()
								+ "; filename=" + file.getName() + "\r\n");
				fileHead.append(
						"Content-Type:" + getMimeType(file) + "\r\n\r\n");

				byte[] fileHeadBuff = fileHead.toString().getBytes("UTF-8");
				dos.write(fileHeadBuff);

				int len = -1;
				// sumBytes restarts for each file while filesLength covers all files. With two
				// equal files, each file's progress therefore climbs only to 50.
				int sumBytes = 0, percentOld = 0;
				FileInputStream fis = new FileInputStream(entry.getValue());
				byte[] fileBuf = new byte[1024];

				while ((len = fis.read(fileBuf)) != -1) {
					dos.write(fileBuf, 0, len);
					sumBytes += len;

					if (null != listener) {
						// Multiplying as long avoids int overflow before the division; for
						// example, 512 of 2048 bytes gives 100*512/2048 = 25.
						int percent = (int) (100L * sumBytes / filesLength);
						// sumBytes only grows within a file, so once percent reaches 1 this passes
						// on every chunk, and the listener may get the same value repeatedly.
						if (percent > 0 && percent > percentOld - 2) {
							percentOld = percent;
							listener.onProgress(percentOld);
						}
					}
				}
				fis.close();

				fileIndex++;
			}
			// Closing delimiter after the last file part.
			dos.write(endline.getBytes("UTF-8"));

			// The response is read without checking the status code; if getInputStream throws, the
			// catch below returns the empty result.
			InputStreamReader is = new InputStreamReader(
					urlConn.getInputStream(), "UTF-8");
			char ch;
			StringBuffer sb = new StringBuffer();
			while ((ch = (char) is.read()) != (char) -1) {
				sb.append(ch);
			}

			if (sb.length() > 0) {
				result = sb.toString().trim();
			}

			dos.flush();
			dos.close();
			urlConn.disconnect();

			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	private static String getMimeType(File file) {
		String mimeType;
		String fName = file.getName();
		// Matching uses the lowercase suffix only, so "photo.JPG" or "a.jpeg" fall back to
		// application/octet-stream.
		if (fName.endsWith(".jpg")) {
			mimeType = "image/jpg";
		} else if (fName.endsWith(".png")) {
			mimeType = "image/png";
		} else {
			mimeType = "application/octet-stream";
		}

		return mimeType;
	}
}
