/*
 * Delivers request lifecycle events (start, success, failure, finish) to overridable callbacks.
 * When a Looper is given, events are posted as Messages to a Handler on that Looper; with none,
 * they run directly on the calling thread. The send* methods pack their arguments into a Message
 * through obtainMessage, and sendMessage routes it. handleMessage then unpacks the payload and
 * calls the matching on* callback.
 */
package com.rd.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Used to intercept and handle the responses from requests.
 */
public class AsyncHttpResponseHandler {

	/**
	 * Message.what codes: every send* method and the switch in handleMessage must use the same
	 * value for each event.
	 */
	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;
	protected static final int START_MESSAGE = 2;
	protected static final int FINISH_MESSAGE = 3;

	private Handler handler;

	/**
	 * A null looper leaves handler null, which makes sendMessage call handleMessage synchronously
	 * on the sender's thread.
	 */
	public AsyncHttpResponseHandler(Looper looper) {
		if (null != looper)
			this.handler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
						AsyncHttpResponseHandler.this.handleMessage(msg);
				}
			};
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	/**
	 * The default two-argument callback drops the status and forwards to the one-argument form, so
	 * a subclass may override either level.
	 */
	public void onSuccess(int statusCode, String content) {
		onSuccess(content);
	}

	public void onFailure(Throwable error) {
	}

	public void onFailure(Throwable error, String content) {
		onFailure(error);
	}

	protected void sendSuccessMessage(int responseCode, String responseBody) {
		// The payload order is [Integer status, String body], matching the indices handleMessage
		// reads back.
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {responseCode, responseBody }));
	}

	protected void sendFailureMessage(Throwable error, String responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { error, responseBody }));
	}

	protected void sendFailureMessage(Throwable error, byte[] responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { error,
				responseBody }));
	}

	protected void sendStartMessage() {
		sendMessage(obtainMessage(START_MESSAGE, null));
	}

	protected void sendFinishMessage() {
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}

	protected void handleSuccessMessage(int statusCode, String responseBody) {
		onSuccess(statusCode, responseBody);
	}

	protected void handleFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	protected void handleMessage(Message msg) {
		Object[] response;
		switch (msg.what) {
		case SUCCESS_MESSAGE:
			response = (Object[]) msg.obj;
			// The Integer is unboxed here, so the payload must hold an Integer at index 0.
			handleSuccessMessage(((Integer) response[0]).intValue(),
					(String) response[1]);
			break;
		case FAILURE_MESSAGE:
			response = (Object[]) msg.obj;
			handleFailureMessage((Throwable) response[0], (String) response[1]);
			break;
		case START_MESSAGE:
			onStart();
			break;
		case FINISH_MESSAGE:
			onFinish();
			break;
		}
	}

	protected void sendMessage(Message msg) {
		if (this.handler != null)
			this.handler.sendMessage(msg);
		else
			handleMessage(msg);
	}

	/**
	 * With a Handler, the Message comes from its pool; otherwise a plain Message is built only to
	 * carry what and obj into handleMessage.
	 */
	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg = null;
		if (this.handler != null)
			msg = this.handler.obtainMessage(responseMessage, response);
		else {
			msg = new Message();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}
}
