// Stands in for the app's server on this machine: HTTP (REST under /api/, ajax.ashx?modul=..&action=..,
// site pages, avatar images) through com.sun.net.httpserver, and the /updates socket (subprotocol
// "updates") through Java-WebSocket, both on 127.0.0.1 over the state of Store.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Runs a local HTTP server and a WebSocket server that share one Store, both bound to 127.0.0.1.
 * The one-argument start adds a front socket that reads each connection's request head and pipes
 * the bytes to the WebSocket server when that head contains "upgrade: websocket", and to the HTTP
 * server otherwise. An HTTP request is parsed into a Req from its query and from its body, which
 * may be form fields, multipart fields or a raw image. The token parameter picks the user, and
 * Api.call answers while holding the Store's monitor: a null answer gives 404 and an exception
 * gives 500. Avatar paths return an uploaded image or a generated solid-colour PNG. The /updates
 * socket accepts only known tokens on that path, marks the user online and tells conversation
 * partners when they come online or, once their last connection closes, go offline; it also relays
 * startTyping and endTyping events to the peer.
 */
public class BackendServer {
	final Store store;
	final Api api;
	HttpServer http;
	Updates updates;
	ServerSocket front;

	BackendServer() throws Exception {
		store = new Store();
		api = new Api(store);
	}

	/**
	 * Starts on 127.0.0.1:port (0 = a free port): one front port, as the app derives its socket URL
	 * from the same base, that hands each connection to HTTP or, on a WebSocket upgrade, to /updates.
	 */
	public static BackendServer start(int port) throws Exception {
		BackendServer s = start(0, 0);
		s.front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(s::accept, "backend-front");
		t.setDaemon(true);
		t.start();
		s.store.baseUrl = s.baseUrl();
		return s;
	}

	public static BackendServer start(int port, int wsPort) throws Exception {
		BackendServer s = new BackendServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::exchange);
		s.http.start();
		s.store.baseUrl = s.baseUrl();
		s.updates = s.new Updates(wsPort);
		s.updates.setReuseAddr(true);
		s.updates.start();
		if (!s.updates.started.await(10, TimeUnit.SECONDS)) throw new IOException("updates socket did not start");
		return s;
	}

	public int port() {
		return front != null ? front.getLocalPort() : http.getAddress().getPort();
	}

	public int wsPort() {
		return updates.getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		try {
			if (front != null) front.close();
		} catch (IOException ignored) {
		}
		http.stop(0);
		try {
			updates.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A fresh login token for a seeded or signed-up account, for tests that start signed in. */
	public String tokenFor(String email) {
		synchronized (store) {
			return store.issueToken(store.userByEmail(email));
		}
	}

	/** The reset token forgot-password issued (it would go out by e-mail), "" when none. */
	public String resetToken(String email) {
		synchronized (store) {
			return store.userByEmail(email).optString("resetToken", "");
		}
	}

	/** A stored field of an account ("" when unset), for tests: e.g. the push ids no endpoint shows. */
	public String field(String email, String key) {
		synchronized (store) {
			return store.userByEmail(email).optString(key, "");
		}
	}

	/** The install referrers the server recorded, for tests. */
	public List<String> referrers() {
		synchronized (store) {
			return new ArrayList<>(store.referrers);
		}
	}

	/** Start command: java backend.BackendServer [port]; prints the base URL. */
	public static void main(String[] args) throws Exception {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
	}

	// ---- front port: reads a connection's request head and pipes it to HTTP or the socket ----

	void accept() {
		while (!front.isClosed()) {
			try {
				Socket in = front.accept();
				new Thread(() -> route(in), "backend-route").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void route(Socket in) {
		try (Socket c = in) {
			InputStream is = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while (!head.toString("ISO-8859-1").contains("\r\n\r\n") && (b = is.read()) >= 0) head.write(b);
			boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
			try (Socket out = new Socket("127.0.0.1", upgrade ? wsPort() : http.getAddress().getPort())) {
				out.getOutputStream().write(head.toByteArray());
				Thread back = new Thread(() -> pipe(out, c));
				back.start();
				pipe(c, out);
				back.join();
			}
		} catch (IOException | InterruptedException ignored) {
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ignored) {
		}
	}

	// ---- HTTP ----

	/** One request: the parameters of query and body (form, multipart or raw image) and the signed-in user. */
	static class Req {
		final Map<String, List<String>> query = new HashMap<>(), form = new HashMap<>();
		byte[] file;
		JSONObject user;

		String p(String k) {
			List<String> v = form.containsKey(k) ? form.get(k) : query.get(k);
			return v == null ? null : v.get(0);
		}

		String p(String k, String def) {
			String v = p(k);
			return v == null ? def : v;
		}

		int i(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** Doubles arrive with a decimal comma ("52,5"). */
		double d(String k, double def) {
			try {
				return Double.parseDouble(p(k).trim().replace(',', '.'));
			} catch (Exception e) {
				return def;
			}
		}

		List<String> all(String k) {
			return form.containsKey(k) ? form.get(k) : Collections.<String>emptyList();
		}
	}

	static void parse(String s, Map<String, List<String>> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
		}
	}

	// The list form of the app's parameters arrives unencoded, so a value that does not decode stays as sent.
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void multipart(byte[] body, String boundary, Req r) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = part.substring(0, head), content = part.substring(head + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			int n = headers.indexOf("name=\"");
			if (headers.contains("filename=")) {
				if (r.file == null) r.file = content.getBytes(StandardCharsets.ISO_8859_1);
			} else if (n >= 0) {
				String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
				r.form.computeIfAbsent(name, x -> new ArrayList<>())
						.add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	/** The path with slashes collapsed, lower case, no trailing slash; split by hand, as "//registration/Signup/" would parse as a URI with an authority. */
	static String path(String target) {
		String path = (target.contains("?") ? target.substring(0, target.indexOf('?')) : target).replaceAll("/+", "/").toLowerCase();
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	void exchange(HttpExchange ex) throws IOException {
		try {
			String target = ex.getRequestURI().toString();
			String path = path(target), query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/avatars/")) {
				byte[] png;
				synchronized (store) {
					png = image(path.substring(9));
				}
				send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
				return;
			}
			if (path.equals("/terms") || path.equals("/privacy")) {
				String title = path.equals("/terms") ? "Terms of use" : "Privacy policy";
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
						+ "</h1><p>Served by the local stand-in server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			Req r = new Req();
			parse(query, r.query);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type.toLowerCase();
			if (type.startsWith("multipart/form-data")) {
				multipart(body, ex.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), r);
			} else if (type.startsWith("image/") || type.startsWith("application/octet-stream")) {
				r.file = body;
			} else {
				parse(new String(body, StandardCharsets.UTF_8), r.form);
			}
			String route = path.equals("/ajax.ashx")
					? "ajax:" + r.p("modul", "").toLowerCase() + "/" + r.p("action", "").toLowerCase() : path;
			JSONObject out;
			synchronized (store) {
				Integer id = store.tokens.get(r.p("token", ""));
				r.user = id == null ? null : store.user(id);
				out = api.call(route, r);
			}
			if (out == null) {
				send(ex, 404, "application/json", "{\"error\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// One request a connection: clients reuse no kept-alive connection, whose reuse could hang a request.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	// ---- avatar images ----

	static final int[] COLORS = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x9575CD, 0xA1887F};

	/** "<id>_<size>.png": an uploaded picture as it arrived, else a solid square; "h*" sizes are the grey hashed ones. */
	byte[] image(String name) throws IOException {
		int us = name.indexOf('_');
		int id;
		try {
			id = Integer.parseInt(name.substring(0, us < 0 ? name.indexOf('.') : us));
		} catch (Exception e) {
			return null;
		}
		if (store.images.containsKey(id)) return store.images.get(id);
		for (JSONObject u : store.users) {
			JSONArray av = u.optJSONArray("avatars");
			for (int i = 0; i < av.length(); i++) {
				if (av.optInt(i) == id) return png(name.contains("_h") ? 0x9E9E9E : COLORS[id % COLORS.length], name.contains("xl") ? 96 : 48);
			}
		}
		return null;
	}

	static byte[] png(int rgb, int size) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(rgb >> 16 & 255);
					z.write(rgb >> 8 & 255);
					z.write(rgb & 255);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[]{8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- /updates socket ----

	class Updates extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Updates(int port) {
			super(new InetSocketAddress("127.0.0.1", port), Collections.<Draft>singletonList(new Draft_6455(
					Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("updates")))));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String target = handshake.getResourceDescriptor();
			Req r = new Req();
			parse(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, r.query);
			synchronized (store) {
				Integer id = store.tokens.get(r.p("token", ""));
				if (!path(target).equals("/updates") || id == null) {
					conn.close(1008, "unknown token");
					return;
				}
				conn.setAttachment(id);
				store.online.add(id);
				tellPartners(id, "online");
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			Integer id = conn.getAttachment();
			if (id == null) return;
			synchronized (store) {
				if (connections(id).isEmpty()) {
					store.online.remove(id);
					tellPartners(id, "offline");
				}
			}
		}

		/** "startTyping;<peer>" / "endTyping;<peer>": the peer gets {"UserID":sender,"Type":...}. */
		@Override
		public void onMessage(WebSocket conn, String message) {
			Integer id = conn.getAttachment();
			String[] parts = message.split(";");
			if (id == null || parts.length != 2 || !(parts[0].equals("startTyping") || parts[0].equals("endTyping"))) return;
			synchronized (store) {
				try {
					send(Integer.parseInt(parts[1].trim()), id, parts[0]);
				} catch (NumberFormatException e) {
					// not a user id: nothing to deliver
				}
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			ex.printStackTrace();
		}

		List<WebSocket> connections(int user) {
			List<WebSocket> l = new ArrayList<>();
			for (WebSocket c : getConnections()) if (Integer.valueOf(user).equals(c.getAttachment())) l.add(c);
			return l;
		}

		void send(int to, int from, String type) {
			String event = "{\"UserID\":" + from + ",\"Type\":\"" + type + "\"}";
			for (WebSocket c : connections(to)) if (c.isOpen()) c.send(event);
		}

		/** Everyone who has a conversation with the user, once each. */
		void tellPartners(int id, String type) {
			Set<Integer> partners = new HashSet<>();
			for (JSONObject c : store.conversationsOf(id)) partners.add(Store.peer(c, id));
			for (int p : partners) send(p, id, type);
		}
	}
}
