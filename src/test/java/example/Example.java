/*
 * Walks through an app's use of the module against a LiveServer: initialise LiveUtils and RdAuth,
 * fetch an upload path synchronously, post a small file to the URL in that reply, then ask getinfo
 * through a main-looper handler, printing each result.
 */
package example;

import android.app.Application;
import android.os.Looper;

import com.rd.auth.AsyncHttpResponseHandler;
import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;

import java.io.File;
import java.nio.file.Files;

import live.LiveServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What an app does with the module, on the live-server and licence stand-ins.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		LiveServer server = new LiveServer("demo-key", "demo-secret");
		server.addUser("anna", "Anna", "live-7");
		server.useAsProxy();
		Application app = RuntimeEnvironment.getApplication();

		LiveUtils.initApp(app, "demo-key", "demo-secret");
		RdAuth.init(app, "demo-key", "demo-secret");
		System.out.println("inited: " + RdAuth.inited());

		String path = LiveUtils.getuploadpath("live-7");
		System.out.println("getuploadpath: " + path);

		File clip = File.createTempFile("clip", ".txt");
		Files.write(clip.toPath(), "first frames".getBytes("UTF-8"));
		// The upload URL sits at data.url in the getuploadpath reply.
		String url = new JSONObject(path).getJSONObject("data").getString("url");
		System.out.println("postFile: " + LiveUtils.postFile(url, clip.getPath(), "live-7"));
		clip.delete();

		// A one-element array so the anonymous handler can set the flag.
		final boolean[] done = new boolean[1];
		LiveUtils.getinfo(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(String content) {
				System.out.println("getinfo: " + content);
			}

			@Override
			public void onFinish() {
				done[0] = true;
			}
		}, "live-7");
		// Callbacks for a main-looper handler run only when that looper is idled, so this idles it
		// up to 1000 times with 10 ms sleeps, stopping early once onFinish sets the flag.
		for (int i = 0; i < 1000 && !done[0]; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		server.stop();
	}
}
