/*
 * Stand-in for the app's server (the hosts api.example and events-server.example), so that the app
 * runs and is tested on this machine. Not the real server: a small HTTP server from the JDK on
 * 127.0.0.1 that keeps users, events, posts, memberships, uploaded pictures and the push queues of
 * the GCM stand-in in memory, and computes every answer from what it was sent. Paths are matched by
 * their last segment, the same for both hosts. Start: start(port) or `java stubserver.StubServer [port]`.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request is routed by its last path segment: a name under an uploads folder is served from
 * the uploads map, UploadToServer.php stores the multipart part named uploaded_file, and any other
 * name goes with its decoded query to answer, whose null result, like an unknown upload name,
 * becomes a 404. The maps and the event list, shared by the pool's threads, are read and changed
 * only inside one synchronized block per request. Events take their list position plus one as id,
 * and MsgBroadcast.php fills per-regid push queues that gcm_poll returns and removes.
 */
public class StubServer implements HttpHandler {

	static class Event {
		int id;
		String owner, title, desc, type, privacy, location, image;
		double lat, lon;
		long created;
		Set<String> members = new LinkedHashSet<String>();
		List<String[]> posts = new ArrayList<String[]>(); // text, sender, epoch seconds
	}

	final Map<String, String[]> users = new LinkedHashMap<String, String[]>(); // email -> name, pass, regid
	final List<Event> events = new ArrayList<Event>();
	final Map<String, List<String>> pushes = new HashMap<String, List<String>>(); // regid -> queued pushes
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	int uploadCount;

	/** Starts a server with empty data on 127.0.0.1 (port 0: a free one) and returns its base URL. */
	public static String start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", new StubServer());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int cut = path.lastIndexOf('/');
		String last = path.substring(cut + 1);
		byte[] in = ex.getRequestBody().readAllBytes();
		String type = "text/plain; charset=UTF-8";
		int code = 200;
		byte[] out;
		synchronized (this) {
			if (path.substring(0, cut).endsWith("/uploads")) {
				out = uploads.get(last);
				type = URLConnection.guessContentTypeFromName(last);
				if (type == null)
					type = "application/octet-stream";
			} else if (last.equals("UploadToServer.php")) {
				String name = upload(ex.getRequestHeaders().getFirst("Content-Type"), in);
				code = name == null ? 400 : 200;
				out = (name == null ? "f" : name).getBytes(StandardCharsets.UTF_8);
			} else {
				String answer = answer(last, query(ex.getRequestURI().getRawQuery()));
				if (answer != null && answer.startsWith("{"))
					type = "application/json; charset=UTF-8";
				out = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
		}
		if (out == null) {
			code = 404;
			type = "text/plain; charset=UTF-8";
			out = "not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The answer to a path of the app's API, or null when the path is unknown. */
	String answer(String path, Map<String, String> q) {
		String email = p(q, "email");
		switch (path) {
		case "SignIn.php": {
			String[] user = users.get(email);
			if (user == null)
				return "f";
			if (!p(q, "regid").isEmpty())
				user[2] = p(q, "regid");
			return "s";
		}
		case "CheckUser.php":
			return users.containsKey(email) ? "f" : "s";
		case "SignUP.php":
			if (users.containsKey(email))
				return "f";
			users.put(email, new String[] { p(q, "name"), p(q, "pass"), p(q, "regid") });
			return "s";
		case "getusers.php": {
			List<String> list = new ArrayList<String>();
			for (Map.Entry<String, String[]> u : users.entrySet())
				list.add(obj("email", u.getKey(), "gcm_regid", u.getValue()[2]));
			return "{\"users\":[" + String.join(",", list) + "]}";
		}
		case "Create_Event.php": {
			if (p(q, "title").trim().isEmpty())
				return "f";
			Event e = new Event();
			e.id = events.size() + 1;
			e.owner = p(q, "e_owner");
			e.title = p(q, "title");
			e.desc = p(q, "description");
			e.type = p(q, "type");
			e.privacy = p(q, "privacy").isEmpty() ? "public" : p(q, "privacy");
			e.lat = num(p(q, "lat"));
			e.lon = num(p(q, "long"));
			e.location = p(q, "location");
			e.image = p(q, "image");
			e.created = now();
			events.add(e);
			return "s" + e.id;
		}
		case "return_nearby.php": {
			double lat = num(p(q, "my_lat")), lon = num(p(q, "my_long")), km = num(p(q, "distance"));
			List<Event> list = new ArrayList<Event>();
			for (Event e : events)
				if (e.privacy.equals("public") && km(lat, lon, e.lat, e.lon) <= km)
					list.add(e);
			return events(list, false);
		}
		case "getprivateevents.php": {
			List<Event> list = new ArrayList<Event>();
			for (Event e : events)
				if (!e.privacy.equals("public"))
					list.add(e);
			return events(list, false);
		}
		case "getRecentEvents.php": {
			List<Event> list = new ArrayList<Event>();
			for (Event e : events)
				if (e.owner.equals(p(q, "e_owner")))
					list.add(0, e);
			return events(list, false);
		}
		case "get_event.php": {
			Event e = find(q.get("event_id"));
			return events(e == null ? new ArrayList<Event>() : Arrays.asList(e), true);
		}
		case "RegisterInEvent.php": {
			Event e = find(q.get("event_id"));
			if (e == null)
				return "f";
			e.members.add(p(q, "android_id"));
			return "s";
		}
		case "get_posts.php": {
			Event e = find(q.get("eventid"));
			List<String> list = new ArrayList<String>();
			if (e != null)
				for (String[] post : e.posts)
					list.add(obj("event_post", post[0], "post_from", post[1], "msgTime", post[2]));
			return "{\"posts\":[" + String.join(",", list) + "]}";
		}
		case "MsgBroadcast.php": {
			Event e = find(q.get("eventID"));
			if (e == null)
				return "f";
			String from = p(q, "SenderRegID"), time = String.valueOf(now());
			e.posts.add(new String[] { p(q, "message"), from, time });
			String message = obj("Message", p(q, "message"), "fromRegId", from, "eventTitle", String.valueOf(e.id),
					"EventTitle", e.title, "msgTime", time);
			for (String member : e.members) {
				String[] user = users.get(member);
				if (member.equals(from) || user == null || user[2].isEmpty())
					continue;
				if (!pushes.containsKey(user[2]))
					pushes.put(user[2], new ArrayList<String>());
				pushes.get(user[2]).add(obj("message", message, "title", e.title));
			}
			return "s";
		}
		case "gcm_poll": {
			List<String> list = pushes.remove(p(q, "regid"));
			return "{\"pushes\":[" + (list == null ? "" : String.join(",", list)) + "]}";
		}
		default:
			return null;
		}
	}

	/** Stores the multipart part "uploaded_file" under a new name with its extension; null without one. */
	String upload(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0)
			return null;
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int part = indexOf(all, delim, 0); part >= 0;) {
			int start = part + delim.length, next = indexOf(all, delim, start);
			int split = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || split < 0)
				return null;
			String headers = new String(all, start, split - start, StandardCharsets.UTF_8);
			if (split < next && headers.contains("name=\"uploaded_file\"")) {
				Matcher m = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(headers);
				String ext = m.find() && m.group(1) != null ? m.group(1) : "";
				String name = System.currentTimeMillis() + "_" + (++uploadCount) + ext;
				uploads.put(name, Arrays.copyOfRange(all, split + 4, next));
				return name;
			}
			part = next;
		}
		return null;
	}

	static int indexOf(byte[] data, byte[] key, int from) {
		outer: for (int i = from; i <= data.length - key.length; i++) {
			for (int j = 0; j < key.length; j++)
				if (data[i + j] != key[j])
					continue outer;
			return i;
		}
		return -1;
	}

	Event find(String id) {
		for (Event e : events)
			if (String.valueOf(e.id).equals(id))
				return e;
		return null;
	}

	static String events(List<Event> list, boolean withEnd) {
		List<String> items = new ArrayList<String>();
		for (Event e : list) {
			String o = obj("event_id", e.id, "event_title", e.title, "event_description", e.desc,
					"event_location", e.location, "event_lat", String.valueOf(e.lat), "event_long", String.valueOf(e.lon),
					"event_creation_time", String.valueOf(e.created), "event_privacy", e.privacy,
					"event_notification", "1", "event_type", e.type, "event_image", e.image, "event_posts", e.posts.size());
			items.add(withEnd ? o.substring(0, o.length() - 1) + ",\"event_end_time\":\"0\"}" : o);
		}
		return "{\"events\":[" + String.join(",", items) + "]}";
	}

	/** A JSON object from key, value pairs: numbers as numbers, the rest as strings. */
	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "\"" : ",\"").append(esc((String) kv[i])).append("\":");
			b.append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : "\"" + esc(String.valueOf(kv[i + 1])) + "\"");
		}
		return b.append("}").toString();
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return q;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String p(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Great-circle distance in km (haversine). */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(Math.min(1, a)));
	}
}
