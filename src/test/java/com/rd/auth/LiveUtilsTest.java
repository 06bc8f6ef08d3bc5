/*
 * Robolectric tests of LiveUtils against an in-process LiveServer that the JVM reaches through its
 * HTTP proxy settings. Before each test, setUp seeds two users with their lives at status 1 and
 * initialises LiveUtils with the server's key and secret; tearDown stops the server. Callback
 * tests use Recorder, whose events show which callbacks came and whether each ran on the main
 * looper or a pool thread. The status setters take no handler, so awaitStatus polls the server's
 * state instead.
 */
package com.rd.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import live.LiveServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUtilsTest {

	private LiveServer server;

	@Before
	public void setUp() throws Exception {
		server = new LiveServer("key1", "secret1");
		server.addUser("u1", "安娜", "L1");
		server.addUser("u2", "Bob", "L2");
		server.useAsProxy();
		LiveUtils.initApp(RuntimeEnvironment.getApplication(), "key1", "secret1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, then asserts, so a status that never
	 * arrives fails with the last value seen.
	 */
	private void awaitStatus(String liveid, int status) throws Exception {
		for (int i = 0; i < 500 && server.status(liveid) != status; i++)
			Thread.sleep(10);
		assertEquals(status, server.status(liveid));
	}

	@Test
	public void initAppReadsDeviceAndSignsRequests() throws Exception {
		String info = LiveUtils.getDeviceInfo();
		// The device string is query-style: it starts with the model from Build and carries the OS
		// release and product.
		assertTrue(info, info.startsWith("Model=" + Build.MODEL + "&VN="));
		assertTrue(info, info.contains("&OS=" + Build.VERSION.RELEASE + "&PRODUCT=" + Build.PRODUCT));

		// Re-initialising with a wrong secret makes the server reject the signature with a bare
		// 401, which reaches the handler as a failure with no content.
		LiveUtils.initApp(RuntimeEnvironment.getApplication(), "key1", "wrong");
		Recorder refused = new Recorder(null);
		LiveUtils.getUserinfo(refused, "u1");
		assertEquals(null, refused.await());
		// With a null looper all three callbacks run on the pool thread that made the request.
		assertEquals(Arrays.asList("start pool", "failure pool", "finish pool"), refused.events);
	}

	@Test
	public void getUserinfoDeliversOnTheLooper() throws Exception {
		// With the main looper the callbacks are posted there and run only when Recorder.await
		// idles it.
		Recorder res = new Recorder(Looper.getMainLooper());
		LiveUtils.getUserinfo(res, "u1");
		JSONObject data = res.await().getJSONObject("data");
		assertEquals("安娜", data.getString("name"));
		assertEquals("L1", data.getString("liveid"));
		assertEquals(Arrays.asList("start main", "success 200 main", "finish main"), res.events);

		Recorder unknown = new Recorder(Looper.getMainLooper());
		// An unknown uid still gives HTTP 200; the 404 is the code field inside the JSON reply.
		LiveUtils.getUserinfo(unknown, "nobody");
		assertEquals(404, unknown.await().getInt("code"));
	}

	@Test
	public void getuploadpathDeliversInline() throws Exception {
		Recorder res = new Recorder(null);
		LiveUtils.getuploadpath(res, "L1");
		assertEquals("http://live.example/api/live/upload/L1",
				res.await().getJSONObject("data").getString("url"));
		assertEquals(Arrays.asList("start pool", "success 200 pool", "finish pool"), res.events);
	}

	@Test
	public void getuploadpathSync() throws Exception {
		JSONObject reply = new JSONObject(LiveUtils.getuploadpath("L2"));
		assertEquals("http://live.example/api/live/upload/L2", reply.getJSONObject("data").getString("url"));
		// The synchronous form returns the reply body as a string; an unknown live likewise gives
		// code 404 inside a 200 reply.
		assertEquals(404, new JSONObject(LiveUtils.getuploadpath("L9")).getInt("code"));
	}

	@Test
	public void postFileUploadsToTheGivenPath() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		file.deleteOnExit();
		// 3000 zero bytes, so the size the server reports can be compared exactly.
		Files.write(file.toPath(), new byte[3000]);
		String url = new JSONObject(LiveUtils.getuploadpath("L1")).getJSONObject("data").getString("url");

		JSONObject data = new JSONObject(LiveUtils.postFile(url, file.getPath(), "L1")).getJSONObject("data");
		assertEquals(file.getName(), data.getString("filename"));
		assertEquals(3000, data.getInt("size"));

		Recorder info = new Recorder(null);
		// getinfo lists the uploaded file's name under the live, showing the upload was stored.
		LiveUtils.getinfo(info, "L1");
		assertEquals(file.getName(), info.await().getJSONObject("data").getJSONArray("files").getString(0));
	}

	@Test
	public void getinfo() throws Exception {
		Recorder res = new Recorder(null);
		LiveUtils.getinfo(res, "L2");
		JSONObject data = res.await().getJSONObject("data");
		assertEquals("u2", data.getString("uid"));
		assertEquals(1, data.getInt("status"));
	}

	@Test
	public void setLiveStatus() throws Exception {
		// Pausing gives status 3, reconnection 2 and ending 4.
		LiveUtils.setLivePausing("L1");
		awaitStatus("L1", 3);
		LiveUtils.setReconnection("L1");
		awaitStatus("L1", 2);
		LiveUtils.setLiveEnd("L1");
		awaitStatus("L1", 4);

		int sent = server.requests();
		// An empty live id must send nothing: after the 200 ms wait the count has grown by one,
		// the L2 pause alone.
		LiveUtils.setLiveEnd("");
		LiveUtils.setLivePausing("L2");
		awaitStatus("L2", 3);
		Thread.sleep(200);
		assertEquals(sent + 1, server.requests());
	}

	@Test
	public void getliveuserListsLivesNotEnded() throws Exception {
		// getliveuser lists only lives whose status isn't 4, so ending L2 leaves just L1.
		LiveUtils.setLiveEnd("L2");
		awaitStatus("L2", 4);
		Recorder res = new Recorder(null);
		LiveUtils.getliveuser(res);
		assertEquals("[{\"uid\":\"u1\",\"liveid\":\"L1\",\"status\":1}]",
				res.await().getJSONArray("data").toString());
	}

	@Test
	public void failedRequestReportsFailureThenFinish() throws Exception {
		// With the server stopped the connection fails, so onFailure comes with no content, then
		// onFinish, both on the main looper.
		server.stop();
		Recorder res = new Recorder(Looper.getMainLooper());
		LiveUtils.getinfo(res, "L1");
		assertEquals(null, res.await());
		assertEquals(Arrays.asList("start main", "failure main", "finish main"), res.events);
	}
}
