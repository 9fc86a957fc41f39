/*
 * Stand-in for the log server that 002_splunkToNfdb reads, a host program that cannot be had
 * here. It serves, on 127.0.0.1, the web login page whose form App fills in (a right password sets
 * a session cookie and a CSRF cookie, and leads to the launcher page with its search link), and
 * the search job endpoints of the REST API under the web proxy path that SplunkHelper calls:
 * create a job, read its dispatch state, page through its results. The events come from a file of
 * JSON lines, each with _time in epoch seconds; a job keeps those in its time range that match its
 * query: "*", field=value terms and words of _raw.
 *
 * Arguments: EVENTS_FILE [port=8000] [user=admin] [password=changeme]
 */
package logserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LogServer {

	private static final String LOGIN = "/en-US/account/login";
	private static final String HOME = "/en-US/app/launcher/home";
	private static final String REST = "/en-US/splunkd/__raw/servicesNS/";

	private final Gson gson = new Gson();
	private final List<JsonObject> events = new ArrayList<>();
	private final String user;
	private final String password;
	/** session id to CSRF token */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, List<JsonObject>> jobs = new ConcurrentHashMap<>();
	private final AtomicInteger jobCount = new AtomicInteger();
	private HttpServer server;
	private int port;

	public LogServer(Path eventsFile, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		for (String line : Files.readAllLines(eventsFile, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				events.add(gson.fromJson(line, JsonObject.class));
			}
		}
	}

	/** Starts serving on 127.0.0.1 at port (0 for any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(REST)) {
				rest(exchange, path.substring(REST.length()));
			} else if (path.equals(HOME) && session(exchange) != null) {
				send(exchange, 200, "text/html", "<html><body><div><div><a class=\"sc-fzpans YpjUa\" href=\"/en-US/app/search\">"
						+ "Search &amp; Reporting</a></div></div></body></html>");
			} else if (path.equals(LOGIN) && exchange.getRequestMethod().equals("POST")) {
				Map<String, String> form = form(exchange);
				if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
					String session = UUID.randomUUID().toString();
					String csrf = UUID.randomUUID().toString();
					sessions.put(session, csrf);
					exchange.getResponseHeaders().add("Set-Cookie", "splunkd_" + port + "=" + session + "; Path=/");
					exchange.getResponseHeaders().add("Set-Cookie", "splunkweb_csrf_token_" + port + "=" + csrf + "; Path=/");
					exchange.getResponseHeaders().add("Location", HOME);
					send(exchange, 303, "text/html", "");
				} else {
					send(exchange, 200, "text/html", loginPage("Invalid username or password."));
				}
			} else {
				send(exchange, 200, "text/html", loginPage(""));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "application/json", message(e.toString()));
		}
	}

	private static String loginPage(String error) {
		return "<html><body><form class=\"loginForm\" method=\"post\" action=\"" + LOGIN + "\">"
				+ "<div><input type=\"text\" id=\"username\" name=\"username\"/></div>"
				+ "<div><input type=\"password\" id=\"password\" name=\"password\"/></div>"
				+ "<div><input type=\"submit\" value=\"Sign In\"/></div>"
				+ "<p>" + error + "</p></form></body></html>";
	}

	/** REST calls: {user}/search/search/jobs[/{sid}[/results]] */
	private void rest(HttpExchange exchange, String path) throws IOException {
		String session = session(exchange);
		boolean post = exchange.getRequestMethod().equals("POST");
		if (session == null || post && !sessions.get(session).equals(exchange.getRequestHeaders().getFirst("X-Splunk-Form-Key"))) {
			send(exchange, 401, "application/json", message("call not properly authenticated"));
			return;
		}
		String[] parts = path.split("/");
		if (parts.length == 4 && post) {
			String sid = String.valueOf(jobCount.incrementAndGet());
			jobs.put(sid, search(form(exchange)));
			send(exchange, 201, "application/json", "{\"sid\":\"" + sid + "\"}");
			return;
		}
		List<JsonObject> results = parts.length > 4 ? jobs.get(parts[4]) : null;
		if (results == null) {
			send(exchange, 404, "application/json", message("Unknown sid."));
		} else if (parts.length == 5) {
			JsonObject content = new JsonObject();
			content.addProperty("sid", parts[4]);
			// In this stub every job is reported DONE, with all its results, as soon as it is
			// created. The real server runs a job in the background and reports states such as
			// QUEUED and RUNNING first, so a client's polling loop never waits here.
			content.addProperty("dispatchState", "DONE");
			content.addProperty("isDone", true);
			content.addProperty("eventCount", results.size());
			content.addProperty("resultCount", results.size());
			JsonObject entry = new JsonObject();
			entry.addProperty("name", parts[4]);
			entry.add("content", content);
			JsonArray entries = new JsonArray();
			entries.add(entry);
			JsonObject job = new JsonObject();
			job.add("entry", entries);
			send(exchange, 200, "application/json", gson.toJson(job));
		} else {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			int count = Integer.parseInt(query.getOrDefault("count", "100"));
			int end = count == 0 ? results.size() : Math.min(results.size(), offset + count);
			JsonArray page = new JsonArray();
			for (int i = offset; i < end; i++) {
				page.add(results.get(i));
			}
			JsonObject answer = new JsonObject();
			answer.add("results", page);
			send(exchange, 200, "application/json", gson.toJson(answer));
		}
	}

	/** The events in the job's time range that match its search. */
	private List<JsonObject> search(Map<String, String> job) {
		String search = job.getOrDefault("search", "*").trim();
		if (search.startsWith("search ")) {
			search = search.substring("search ".length());
		}
		// Only numeric epoch times are accepted here. The real server also takes relative times
		// such as -24h, which fail to parse in this stub and are answered with status 400 by
		// handle.
		double earliest = job.containsKey("earliest_time") ? Double.parseDouble(job.get("earliest_time")) : Double.NEGATIVE_INFINITY;
		double latest = job.containsKey("latest_time") ? Double.parseDouble(job.get("latest_time")) : Double.POSITIVE_INFINITY;
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject event : events) {
			double time = event.get("_time").getAsDouble();
			if (time >= earliest && time < latest && matches(event, search)) {
				found.add(event);
			}
		}
		return found;
	}

	/**
	 * Search here knows only *, field=value with an exact value, and case-insensitive words of
	 * _raw. The real search language also has pipes, commands, wildcards inside terms, quoted
	 * phrases and boolean operators, which this stub reads as plain words to find in _raw.
	 */
	private static boolean matches(JsonObject event, String search) {
		String raw = event.has("_raw") ? event.get("_raw").getAsString().toLowerCase() : "";
		for (String term : search.split("\\s+")) {
			int eq = term.indexOf('=');
			if (term.equals("*") || term.isEmpty()) {
				continue;
			}
			if (eq > 0) {
				JsonElement value = event.get(term.substring(0, eq));
				if (value == null || !value.getAsString().equals(term.substring(eq + 1))) {
					return false;
				}
			} else if (!raw.contains(term.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	private String session(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("splunkd_" + port) && sessions.containsKey(pair[1])) {
						return pair[1];
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private String message(String text) {
		JsonObject message = new JsonObject();
		message.addProperty("type", "ERROR");
		message.addProperty("text", text);
		JsonArray messages = new JsonArray();
		messages.add(message);
		JsonObject answer = new JsonObject();
		answer.add("messages", messages);
		return gson.toJson(answer);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			options.put(kv[0], kv[1]);
		}
		LogServer server = new LogServer(Paths.get(args[0]), options.getOrDefault("user", "admin"),
				options.getOrDefault("password", "changeme"));
		int port = server.start(Integer.parseInt(options.getOrDefault("port", "8000")));
		System.out.println("Log server stand-in on http://127.0.0.1:" + port + "/ with " + server.events.size() + " events");
	}
}
