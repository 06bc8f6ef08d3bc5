/*
 * Records each callback's name into events, tagged main or pool by the current thread's looper,
 * and releases a latch on onFinish. await waits on that latch while idling the main looper, so
 * handlers bound to it get their posted callbacks run, then parses whatever onSuccess stored.
 */
package com.rd.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A response handler that records its callbacks and the thread each came on.
 */
class Recorder extends AsyncHttpResponseHandler {

	final List<String> events = new ArrayList<String>();
	private final CountDownLatch finished = new CountDownLatch(1);
	private String content;

	Recorder(Looper looper) {
		super(looper);
	}

	private synchronized void record(String event) {
		// Synchronized because callbacks may come on pool threads.
		events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " pool"));
	}

	@Override
	public void onStart() {
		record("start");
	}

	@Override
	public void onSuccess(int statusCode, String content) {
		this.content = content;
		record("success " + statusCode);
	}

	@Override
	public void onFailure(Throwable error) {
		record("failure");
	}

	@Override
	public void onFinish() {
		record("finish");
		finished.countDown();
	}

	/** Waits for onFinish, running the main looper meanwhile; the reply, or null. */
	JSONObject await() throws Exception {
		// Polls every 10 ms for up to ten seconds, idling the main looper between polls; content
		// stays null when onSuccess never came, as on failure.
		long end = System.currentTimeMillis() + 10000;
		while (!finished.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("onFinish never came: " + events, finished.getCount() == 0);
		return content == null ? null : new JSONObject(content);
	}
}
