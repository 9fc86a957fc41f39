/*
 * Starts a node and drives the /_awsparse endpoints through call. An ingest body holds one JSON
 * object per line, each with a records array whose data fields are Base64 of a gzipped log record;
 * record and event build these. The test then reads back the indices, one per log group and day.
 * failure pins the 500 answer, and the second test covers reload and testfilter.
 */
package org.elasticsearch.plugin.awsparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.cav.NfdbTestCase;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

public class NFParseActionTest extends NfdbTestCase {

	@BeforeClass
	public static void start() throws Exception {
		// no nf.parser.timezone and the default parser.datetime.pattern
		startNode(Settings.EMPTY);
	}

	private static String record(String logGroup, String events) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			// The try block must close the gzip stream before the bytes are read, because
			// GZIPOutputStream writes its trailer on close; reading earlier would give a truncated
			// stream.
			gzip.write(("{\"messageType\":\"DATA_MESSAGE\",\"owner\":\"123\",\"logGroup\":\"" + logGroup
					+ "\",\"logStream\":\"stream-1\",\"logEvents\":[" + events + "]}").getBytes(StandardCharsets.UTF_8));
		}
		return "{\"data\":\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"}";
	}

	private static String event(String id, long epoch, String message) {
		return "{\"id\":\"" + id + "\",\"timestamp\":" + epoch + ",\"message\":\"" + message + "\"}";
	}

	/** The body of the error that the call must answer. */
	private static String failure(String method, String path, String body) throws Exception {
		try {
			call(method, path, body);
		} catch (ResponseException e) {
			assertEquals(500, e.getResponse().getStatusLine().getStatusCode());
			return EntityUtils.toString(e.getResponse().getEntity());
		}
		throw new AssertionError(path + " answers no error");
	}

	@Test
	public void everyEventOfTheGzippedRecordsIsIndexedUnderItsLogGroupAndDay() throws Exception {
		String notGzip = "{\"data\":\"" + Base64.getEncoder().encodeToString("plain".getBytes(StandardCharsets.UTF_8)) + "\"}";
		// The notGzip record makes the whole call answer 500, yet the checks below expect every
		// other record, from both body lines, to be indexed. Index names come from log group and
		// event day: "/aws/Lambda/MyFn" on 2020-03-12 gives aws__aws_lambda_myfn-2020-03-12. Event
		// 3 is 86,400,000 ms, one day, after event 1, so it lands in the -2020-03-13 index.
		String answer = failure("POST", "/_awsparse?refresh=true", "{\"records\":["
				+ record("/aws/Lambda/MyFn", event("1", 1584007872000L, "took 12 ms") + "," + event("2", 1584007873000L, "took 34 ms"))
				+ "," + notGzip + "," + record("/aws/Lambda/MyFn", event("3", 1584094272000L, "cold start")) + "]}\n"
				+ "{\"records\":[" + record("api-gw", event("4", 1584007874000L, "GET /a\\nline 2")) + "]}");
		assertTrue("the record that is no gzip is reported: " + answer, answer.contains("Exception while ingesting log--: "));
		String day1 = call("GET", "/aws__aws_lambda_myfn-2020-03-12/_search?sort=id.keyword", null);
		String maskedKey = "\"log_key\":\"9c947883e37d074b678801b63f7e7e72bbfc4428f25919874fcb7b2d947c48de\"";
		for (String part : new String[] {"\"messageType\":\"DATA_MESSAGE\"", "\"owner\":\"123\"", "\"logGroup\":\"/aws/Lambda/MyFn\"",
				"\"logStream\":\"stream-1\"", "\"id\":\"1\"", "\"@timestamp\":\"2020-03-12T10:11:12.000Z\"", "\"message\":\"took 12 ms\"",
				"\"@timestamp\":\"2020-03-12T10:11:13.000Z\"", "\"logsequence\":\""}) {
			assertTrue(day1 + " lacks " + part, day1.contains(part));
		}
		// With limit -1, split keeps every piece, so n occurrences of the key give n + 1 pieces; a
		// count of 2 means "took 12 ms" and "took 34 ms" got the same log_key.
		assertEquals("digits are masked, so both messages share one key", 2, day1.split(maskedKey, -1).length - 1);
		assertTrue(call("GET", "/aws__aws_lambda_myfn-2020-03-13/_search", null).contains("\"message\":\"cold start\""));
		assertTrue(call("GET", "/aws_api-gw-2020-03-12/_search", null).contains("\"message\":\"GET /a\\nline 2\""));
	}

	@Test
	public void reloadAndTestfilter() throws Exception {
		assertEquals("Done, configuration has been reloaded", call("GET", "/_awsparse/reload", null));
		// The body's first line is the filter script and the rest is the log line it runs on; an
		// unknown function such as nosuch makes the endpoint answer 500. The expected JSON below
		// is compared as a string, so its field order matters.
		failure("POST", "/_awsparse/testfilter", "doc.a = nosuch(1)\nuser=bob");
		assertEquals("{\"v\":\"bob\",\"k\":\"user\"}", call("POST", "/_awsparse/testfilter",
				"m = rex(log.message, \"(\\w+)=(\\w+)\") doc.k = m[0] doc.v = m[1]\nuser=bob"));
	}
}
