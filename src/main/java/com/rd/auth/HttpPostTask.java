/*
 * Performs one POST over HttpURLConnection and reports the outcome through an optional
 * AsyncHttpResponseHandler. run brackets execute with start and finish messages. execute adds the
 * caller's headers, writes the form parameters and then the raw body, and sends the trimmed
 * response text as a success only on HTTP 200. Any exception, including a non-200 status, becomes
 * a failure message with a null body, sent before the finish message.
 */
package com.rd.auth;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * HTTP client implemented in pure java.
 */
class HttpPostTask implements Runnable {

	private final String charset = "UTF-8";

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private final int timeout = 20000;

	private String url;
	private String body;

	private AsyncHttpResponseHandler responseHandler;
	/**
	 * Either map may be null, in which case that part of the request is skipped.
	 */
	private HashMap<String, String> params;
	private HashMap<String, String> headers;

	public HttpPostTask(String url, HashMap<String, String> params,
			String body, HashMap<String, String> headers,
			AsyncHttpResponseHandler responseHandler) {

		this.url = url;
		this.body = body;
		this.params = params;
		this.headers = headers;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		if (null != responseHandler) {
			responseHandler.sendStartMessage();
		}

		// Finish is sent on both the normal and the exception path, so a non-null handler sees
		// start first and finish last, with failure just before finish on error.
		try {
			execute();

			if (null != responseHandler) {
				responseHandler.sendFinishMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (null != responseHandler) {
				responseHandler.sendFailureMessage(e, (String) null);
				responseHandler.sendFinishMessage();
			}
		}
	}

	/**
	 * Sends the POST request with headers, form parameters and body;
	 * reports the response on HTTP 200, else fails.
	 * @throws Exception
	 */
	private void execute() throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);

			// Caller headers go on first, so the setRequestProperty calls below replace any caller
			// value for Connection or Charset.
			if (headers != null) {
				Iterator<Entry<String, String>> headeritr = headers.entrySet()
						.iterator();
				while (headeritr.hasNext()) {
					Map.Entry<String, String> header = headeritr.next();
					urlConnection.addRequestProperty(header.getKey(),
							header.getValue());
				}
			}
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Charset", charset);

			urlConnection.connect();
			DataOutputStream dos = new DataOutputStream(
					urlConnection.getOutputStream());
			// 传入的参数，模拟表单POST
			if (this.params != null && this.params.size() > 0) {
				// Entries are joined as key=value with '&', then the trailing '&' is cut; values
				// are not URL-encoded. Example: {a=1, b=2} builds "a=1&b=2&", then "a=1&b=2", in
				// HashMap iteration order.
				StringBuffer sb = new StringBuffer();
				for (Map.Entry<String, String> e : params.entrySet()) {
					sb.append(e.getKey() + "=" + e.getValue());
					sb.append("&");
				}
				String s = sb.toString();
				if (s.contains("&")) {
					int lastIndex = s.lastIndexOf("&");
					s = s.substring(0, lastIndex);
				}
				dos.write(s.getBytes(charset));
			}

			// When both params and body are present, they are written back to back with no
			// separator.
			if (!TextUtils.isEmpty(body)) {
				dos.write(body.getBytes(charset));
			}
			
			// getResponseCode completes the request, so all output has to be written before this
			// call.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader is = new InputStreamReader(
						urlConnection.getInputStream(), charset);

				char ch;
				StringBuffer sb = new StringBuffer();
				while ((ch = (char) is.read()) != (char) -1) {
					sb.append(ch);
				}

				// An empty response gives null content rather than an empty string.
				String content = null;
				if (sb.length() > 0) {
					content = sb.toString().trim();
				}

				if (dos != null) {
					dos.flush();
					dos.close();
				}

				urlConnection.disconnect();

				if (null != responseHandler) {
					responseHandler.sendSuccessMessage(HttpURLConnection.HTTP_OK,
							content);
				}
			} else {
				// A non-200 status is turned into an IOException, which run reports as a failure.
				throw new IOException("HTTP status "
						+ urlConnection.getResponseCode());
			}
		} finally {
			// This also runs after the explicit disconnect on the success path.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
