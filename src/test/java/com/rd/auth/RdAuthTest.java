/*
 * Robolectric tests of RdAuth against a LiveServer with one user: refused initialisation and its
 * log messages, module flags without a licence, and getUidRtmp. getUidRtmp ends the live stored
 * under lastLiveId in the "data" preferences, then broadcasts the rtmp reply to the app's own
 * package, after a delay when such a live exists. setUp initialises both LiveUtils and RdAuth
 * before each test.
 */
package com.rd.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import live.LiveServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RdAuthTest {

	private Application app;
	private LiveServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LiveServer("key1", "secret1");
		server.addUser("u1", "Ann", "L1");
		server.useAsProxy();
		LiveUtils.initApp(app, "key1", "secret1");
		RdAuth.init(app, "key1", "secret1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SharedPreferences data() {
		return app.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	@Test
	public void initIsRefused() {
		// The init in setUp leaves RdAuth not inited and stores no appSecret.
		assertFalse(RdAuth.inited());
		assertEquals("", data().getString("appSecret", ""));

		RdAuth.init(null, "key1", "secret1");
		RdAuth.init(app, "", "secret1");
		RdAuth.init(app, "key1", null);
		// The first entry comes from the null-context call, so setUp's init logged nothing under
		// this tag; the empty key and the null secret share one message.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RdAuth");
		assertEquals("init failed _context is null", logs.get(0).msg);
		assertEquals("init failed appKey or AppSecret is null", logs.get(1).msg);
		assertEquals(3, logs.size());
	}

	@Test
	public void modulesAreOffWithoutLicence() {
		assertFalse(RdAuth.enableLiveBase() || RdAuth.enableLiveYun() || RdAuth.enableYunYun()
				|| RdAuth.enableEditorBase() || RdAuth.enableEditorAdv()
				|| RdAuth.enableScreenBase() || RdAuth.enableScreenAdv());
	}

	@Test
	public void getUidRtmpEndsTheLastLiveThenAsks() throws Exception {
		// A stored lastLiveId makes getUidRtmp end that live first and hold the broadcast; none is
		// sent until the main looper runs.
		data().edit().putString("lastLiveId", "L1").commit();
		RdAuth.getUidRtmp("u1");
		for (int i = 0; i < 500 && server.status("L1") != 4; i++)
			Thread.sleep(10);
		assertEquals(4, server.status("L1"));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// Advancing the main looper 500 ms releases the delayed broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent intent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("thisrdjnirtmp推流地址", intent.getAction());
		assertEquals(app.getPackageName(), intent.getPackage());
		// The extra holds a JSON reply with code 401, and lastLiveId has been set to an empty
		// string.
		assertEquals(401, new JSONObject(intent.getStringExtra("pushrtmpdata")).getInt("code"));
		assertEquals("", data().getString("lastLiveId", null));
		// Waiting for the second request keeps it from arriving after tearDown has stopped the
		// server.
		for (int i = 0; i < 500 && server.requests() < 2; i++)
			Thread.sleep(10); // the refused reply ends the last live once more
	}

	@Test
	public void getUidRtmpAsksAtOnceWithoutLastLive() {
		RdAuth.getUidRtmp("u1");
		// Without a lastLiveId the broadcast is sent at once, with no looper idling.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void clearEmptiesTheLastLive() {
		data().edit().putString("lastLiveId", "L1").commit();
		RdAuth.clear();
		// clear stores an empty string rather than removing the key, as the null default shows.
		assertEquals("", data().getString("lastLiveId", null));
	}
}
