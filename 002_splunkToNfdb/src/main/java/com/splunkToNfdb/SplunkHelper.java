/*
 * Moves the results of a search on the log server into an NFDB index over HTTP.
 * getUnsafeOkHttpClient builds the one client used for every call, with a cookie jar that replays
 * the web login cookies from cookieMap. createNewSID posts the search and returns the job's sid,
 * getDispatchDetails reads that job's state, and ingestLogs reads one page of its results and
 * sends it as a bulk request. Calls to the log server go through the private call, which adds the
 * login's CSRF token as a header and turns a 401 into a SecurityException.
 */
package main.java.com.splunkToNfdb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls the log server's search job REST API through its web proxy, with the cookies of a web
 * login, and writes the results into NFDB.
 */
public class SplunkHelper {
	private static final Logger logger = LogManager.getLogger(SplunkHelper.class);

	/**
	 * Content type of the bulk body, which is newline-delimited JSON rather than one JSON
	 * document.
	 */
	private static final MediaType NDJSON = MediaType.get("application/x-ndjson");

	/**
	 * Serializes each result and the index name, and parses the answers of the log server and
	 * NFDB.
	 */
	private final Gson gson = new Gson();

	/**
	 * A client that sends the login cookies to the log server and trusts its certificate, with the
	 * time-outs and keep-alive of SplunkConstants.
	 */
	public static OkHttpClient getUnsafeOkHttpClient(HashMap<String, String> cookieMap) throws Exception {
		X509TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
		// Host of the log server URL; cookies are attached only to requests for this host.
		String splunkHost = HttpUrl.get(SplunkConstants.SplunkURL).host();
		return new OkHttpClient.Builder()
				.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
				.hostnameVerifier((hostname, session) -> true)
				.connectTimeout(SplunkConstants.connectTimeoutMinutes, TimeUnit.MINUTES)
				.writeTimeout(SplunkConstants.writeTimeoutMinutes, TimeUnit.MINUTES)
				.readTimeout(SplunkConstants.readTimeoutMinutes, TimeUnit.MINUTES)
				.connectionPool(new ConnectionPool(5, SplunkConstants.keepAliveDurationMinutes, TimeUnit.MINUTES))
				.cookieJar(new CookieJar() {
					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
						// Requests to any other host, such as NFDB when it runs elsewhere, get no
						// cookies.
						if (!url.host().equals(splunkHost)) {
							return Collections.emptyList();
						}
						List<Cookie> cookies = new ArrayList<>();
						for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
							// The lastupdated entry of the cookie map is left out; each other
							// entry becomes a cookie scoped to the request's host.
							if (!entry.getKey().equals("lastupdated")) {
								cookies.add(new Cookie.Builder().name(entry.getKey()).value(entry.getValue())
										.domain(url.host()).build());
							}
						}
						return cookies;
					}

					// Cookies set by responses are dropped, so every request carries just the
					// values in cookieMap for the life of the client.
					@Override
					public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
					}
				})
				.build();
	}

	/** Creates the search job for SplunkConstants.query in the time range and returns its sid. */
	public String createNewSID(OkHttpClient client, HashMap<String, String> cookieMap) throws IOException {
		// A query that already starts with search, or with a pipe, is sent as is. Otherwise search
		// is prefixed, so error is sent as search error.
		String query = SplunkConstants.query.trim();
		FormBody.Builder form = new FormBody.Builder()
				.add("search", query.startsWith("search") || query.startsWith("|") ? query : "search " + query)
				.add("output_mode", "json");
		// An empty bound is left out of the form rather than sent empty.
		if (!SplunkConstants.earliest_time.isEmpty()) {
			form.add("earliest_time", SplunkConstants.earliest_time);
		}
		if (!SplunkConstants.latest_time.isEmpty()) {
			form.add("latest_time", SplunkConstants.latest_time);
		}
		// Passing a form makes call send a POST to the jobs URL; the sid in the JSON answer names
		// the job for every later call.
		String sid = call(client, cookieMap, jobsUrl().build(), form.build()).get("sid").getAsString();
		logger.info("Created search job {} for query [{}]", sid, query);
		return sid;
	}

	/** The job's dispatch state, done flag ("true"/"false"), event count and result count. */
	public ArrayList<String> getDispatchDetails(OkHttpClient client, HashMap<String, String> cookieMap, String sid)
			throws IOException {
		// Reads the job as JSON and keeps the content object of its first entry, where the state
		// fields are.
		JsonObject content = call(client, cookieMap, jobsUrl().addPathSegment(sid).addQueryParameter("output_mode", "json")
				.build(), null).getAsJsonArray("entry").get(0).getAsJsonObject().getAsJsonObject("content");
		ArrayList<String> details = new ArrayList<>();
		details.add(content.get("dispatchState").getAsString());
		// isDone is stored as the text true or false and the counts as decimal text, so callers
		// compare strings. Entries are read by position: 0 state, 1 done, 2 events, 3 results.
		details.add(String.valueOf(content.get("isDone").getAsBoolean()));
		details.add(String.valueOf(content.get("eventCount").getAsLong()));
		details.add(String.valueOf(content.get("resultCount").getAsLong()));
		logger.info("Search job {}: {} done={} results={}", sid, details.get(0), details.get(1), details.get(3));
		return details;
	}

	/** Reads count results from offset and writes them with one bulk request into the NFDB index. */
	public void ingestLogs(OkHttpClient client, HashMap<String, String> cookieMap, String sid, int offset, int count)
			throws IOException {
		if (count <= 0) {
			// the log server reads count 0 as "all results"
			return;
		}
		// Pages are read by offset: 5007 results come as offset 0 with count 5000, then offset
		// 5000 with count 7.
		JsonArray results = call(client, cookieMap, jobsUrl().addPathSegment(sid).addPathSegment("results")
				.addQueryParameter("output_mode", "json").addQueryParameter("offset", String.valueOf(offset))
				.addQueryParameter("count", String.valueOf(count)).build(), null).getAsJsonArray("results");
		StringBuilder bulk = new StringBuilder();
		for (JsonElement result : results) {
			// Each result becomes two lines: an action line naming nfdbIndex, then the result
			// itself. Gson quotes the index name so a quote in it cannot break the action line,
			// and each line ends with the newline the bulk format needs.
			bulk.append("{\"index\":{\"_index\":").append(gson.toJson(SplunkConstants.nfdbIndex)).append("}}\n")
					.append(gson.toJson(result)).append('\n');
		}
		// NFDB is reached over plain HTTP with the same client, so the same time-outs apply to the
		// bulk request.
		Request request = new Request.Builder()
				.url("http://" + SplunkConstants.nfdb_host + ":" + SplunkConstants.nfdb_port + SplunkConstants.nfdb_baseurl + "/_bulk")
				.post(RequestBody.create(bulk.toString(), NDJSON)).build();
		try (Response response = client.newCall(request).execute()) {
			String body = response.body().string();
			// The bulk API answers 200 even when single documents fail, so its errors flag is
			// checked as well as the status.
			if (!response.isSuccessful() || gson.fromJson(body, JsonObject.class).get("errors").getAsBoolean()) {
				throw new IOException("NFDB refused the bulk request: " + response.code() + " " + body);
			}
		}
		logger.info("Ingested {} results from offset {} into NFDB index {}", results.size(), offset, SplunkConstants.nfdbIndex);
	}

	/**
	 * Builds the user's search jobs URL below the web proxy path of SplunkURL; callers append the
	 * sid and further segments.
	 */
	private HttpUrl.Builder jobsUrl() {
		return HttpUrl.get(SplunkConstants.SplunkURL).newBuilder().addPathSegments("en-US/splunkd/__raw/servicesNS")
				.addPathSegment(SplunkConstants.username).addPathSegments("search/search/jobs");
	}

	/** A GET, or a POST of form; the web proxy takes the login's CSRF token as the form key. */
	private JsonObject call(OkHttpClient client, HashMap<String, String> cookieMap, HttpUrl url, FormBody form)
			throws IOException {
		Request.Builder request = new Request.Builder().url(url).header("X-Requested-With", "XMLHttpRequest");
		for (Map.Entry<String, String> cookie : cookieMap.entrySet()) {
			// The form key comes from the cookie whose name starts with the CSRF prefix. If
			// several match, header replaces the earlier value, so only one is sent.
			if (cookie.getKey().startsWith("splunkweb_csrf_token_")) {
				request.header("X-Splunk-Form-Key", cookie.getValue());
			}
		}
		// Without a form the request stays a GET.
		if (form != null) {
			request.post(form);
		}
		try (Response response = client.newCall(request.build()).execute()) {
			// A 401 is reported as an unchecked SecurityException before the body is read, so
			// callers can tell an expired login from other failures, which come as IOException
			// with the body.
			if (response.code() == 401) {
				throw new SecurityException("The log server's session has expired");
			}
			String body = response.body().string();
			if (!response.isSuccessful()) {
				throw new IOException("The log server answered " + response.code() + ": " + body);
			}
			// The response closes at the end of the try block, so the body is read to a string
			// first and then parsed here.
			return gson.fromJson(body, JsonObject.class);
		}
	}
}
