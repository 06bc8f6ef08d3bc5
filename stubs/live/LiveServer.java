/*
 * Stand-in for the live server behind http://live.example, which can't be had.
 * A small working replacement on com.sun.net.httpserver, bound to loopback on a
 * free port; the SDK reaches it through the JVM's http.proxyHost/http.proxyPort.
 * It checks each request's signature and keeps its users and lives in memory.
 */
package live;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveServer {

	private static final String BASE = "/api/live/";
	private static final Pattern NAME = Pattern.compile(";\\s*name=([^;\\r\\n]+)");
	private static final Pattern FILENAME = Pattern.compile(";\\s*filename=([^;\\r\\n]+)");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;\\s]+)");

	private static class Live {
		String uid;
		int status = 1;
		List<String> files = new ArrayList<String>();
	}

	private final String appKey;
	private final String appSecret;
	private final HttpServer server;
	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	private final Map<String, Live> lives = new HashMap<String, Live>();
	private int requests;

	public LiveServer(String appKey, String appSecret) throws IOException {
		this.appKey = appKey;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(BASE, this::handle);
		server.start();
	}

	/** Seeds a user and the live of that user, at status 1. */
	public synchronized void addUser(String uid, String name, String liveid) {
		users.put(uid, new String[] { name, liveid });
		Live live = new Live();
		live.uid = uid;
		lives.put(liveid, live);
	}

	/** Points the JVM's HTTP proxy at this server, so http://live.example reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public synchronized int status(String liveid) {
		return lives.get(liveid).status;
	}

	/** Signed requests served so far. */
	public synchronized int requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Headers h = ex.getRequestHeaders();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String signature = h.getFirst("Signature");
		if (!appKey.equals(h.getFirst("Appkey")) || signature == null
				|| !signature.equals(sha1(appSecret + h.getFirst("Nonce") + h.getFirst("Timestamp")))) {
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		String path = ex.getRequestURI().getPath().substring(BASE.length());
		JSONObject reply;
		try {
			Map<String, String> fields = fields(body, h.getFirst("Content-Type"));
			synchronized (this) {
				requests++;
				reply = answer(path, fields);
			}
		} catch (Exception e) {
			reply = result(400, "bad request: " + e.getMessage());
		}
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject answer(String path, Map<String, String> fields) throws Exception {
		String liveid = path.startsWith("upload/") ? path.substring("upload/".length()) : fields.get("liveid");
		Live live = liveid == null ? null : lives.get(liveid);
		JSONObject data = new JSONObject();
		switch (path.startsWith("upload/") ? "upload" : path) {
		case "getuserinfo":
			String[] user = users.get(fields.get("uid"));
			if (user == null)
				return result(404, "no such user");
			data.put("uid", fields.get("uid")).put("name", user[0]).put("liveid", user[1]);
			break;
		case "getuploadpath":
			if (live == null)
				return result(404, "no such live");
			data.put("url", "http://live.example" + BASE + "upload/" + liveid);
			break;
		case "upload":
			if (live == null)
				return result(404, "no such live");
			String filename = fields.get("upfile.filename");
			if (filename == null)
				return result(400, "no upfile");
			live.files.add(filename);
			data.put("liveid", liveid).put("filename", filename).put("size", fields.get("upfile").length());
			break;
		case "getinfo":
			if (live == null)
				return result(404, "no such live");
			data.put("liveid", liveid).put("uid", live.uid).put("status", live.status)
					.put("files", new JSONArray(live.files));
			break;
		case "setliveid":
			if (live == null)
				return result(404, "no such live");
			live.status = Integer.parseInt(fields.get("status"));
			return result(200, null);
		case "getliveuser":
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String[]> u : users.entrySet()) {
				Live l = lives.get(u.getValue()[1]);
				if (l.status != 4)
					list.put(new JSONObject().put("uid", u.getKey()).put("liveid", u.getValue()[1])
							.put("status", l.status));
			}
			return result(200, null).put("data", list);
		default:
			return null;
		}
		return result(200, null).put("data", data);
	}

	private static JSONObject result(int code, String msg) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", code).putOpt("msg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/**
	 * The request's fields, from a multipart body (a file part's name maps to its
	 * content, and name + ".filename" to the file's name), a JSON object or a form.
	 */
	private static Map<String, String> fields(String body, String contentType) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (b.find()) {
			for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
				if (!name.find())
					continue;
				String value = part.substring(split + 4);
				if (value.endsWith("\r\n"))
					value = value.substring(0, value.length() - 2);
				fields.put(name.group(1), value);
				Matcher filename = FILENAME.matcher(part.substring(0, split));
				if (filename.find())
					fields.put(name.group(1) + ".filename", filename.group(1));
			}
		} else if (body.trim().startsWith("{")) {
			JSONObject json = new JSONObject(body);
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String key = it.next();
				fields.put(key, json.getString(key));
			}
		} else if (!body.isEmpty()) {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return fields;
	}

	private static String sha1(String str) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte d : MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", d));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
