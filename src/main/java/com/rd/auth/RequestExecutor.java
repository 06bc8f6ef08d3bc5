/*
 * Hands each POST to a cached thread pool as an HttpPostTask, so execute returns without waiting
 * for the request.
 */
package com.rd.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the POST requests on a background thread pool.
 */
class RequestExecutor {

	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	public void execute(Context context, String url,
			AsyncHttpResponseHandler responseHandler,
			HashMap<String, String> params, String body,
			HashMap<String, String> headers) {
		// The context argument goes nowhere; the task gets only the URL, parameters, body, headers
		// and handler.
		threadPool.submit(new HttpPostTask(url, params, body, headers,
				responseHandler));
	}
}
