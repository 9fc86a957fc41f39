/*
 * Posts newline-separated JSON lines to /{index}/logs/mobile_lle and searches the daily indices,
 * such as mobile-2020-03-12, that they land in. A textPayload line carries access-log style text,
 * and a jsonPayload line carries a Date header and a quote-separated message. Lines with neither
 * form are skipped, as is a line whose date does not parse, without failing the others.
 */
package org.elasticsearch.plugin.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.elasticsearch.cav.NfdbTestCase;
import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

public class MobileLleRestActionTest extends NfdbTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startNode(Settings.EMPTY);
	}

	@Test
	public void textAndJsonPayloadLinesAreIndexedIntoDailyIndicesAndOthersSkipped() throws Exception {
		String bulk = call("POST", "/mobile/logs/mobile_lle?refresh=true",
				"{\"textPayload\":\"[12/Mar/2020:10:11:12 +0000] TRUE-CLIENT-IP=1.2.3.4 CORRELATION-ID=c-1 "
						+ "URL='GET /api/x' 200 512 35 USER-AGENT='curl/7' Channel=web\"}\n"
						+ "{\"jsonPayload\":{\"headers\":\"Date:Fri, 13 Mar 2020 08:00:00 GMT;\","
						+ "\"message\":\"'REQUEST_URL:/api/y'REQUEST_METHOD:POST'\"}}\n"
						+ "{\"other\":\"neither form\"}\n");
		assertFalse(bulk, bulk.contains("\"errors\":true"));
		String text = call("GET", "/mobile-2020-03-12/_search", null);
		for (String field : new String[] {"\"@timestamp\":\"2020-03-12T10:11:12Z\"", "\"clientIP\":\"1.2.3.4\"",
				"\"corRID\":\"c-1\"", "\"REQUEST_METHOD\":\"GET\"", "\"REQUEST_URL\":\"/api/x\"", "\"RESPONSE_CODE\":\"200\"",
				"\"sizeinbytes\":\"512\"", "\"RESPONSE_TIME\":\"35\"", "\"userAgent\":\"curl/7\"", "\"channel\":\"web\""}) {
			assertTrue(text + " lacks " + field, text.contains(field));
		}
		String json = call("GET", "/mobile-2020-03-13/_search", null);
		// Compared as one string, so the fields must come out in exactly this order; day and time
		// come from the Date header, 13 Mar 2020 08:00:00 GMT.
		assertTrue(json, json.contains("\"REQUEST_URL\":\"/api/y\",\"REQUEST_METHOD\":\"POST\",\"@timestamp\":\"2020-03-13T08:00:00Z\""));
		String all = call("GET", "/mobile-*/_count", null);
		assertTrue("the line with neither form is skipped: " + all, all.startsWith("{\"count\":2,"));
	}

	@Test
	public void aMessageOutsideTheKeyValueFormFallsBackToTheRequestFields() throws Exception {
		call("POST", "/fallback/logs/mobile_lle?refresh=true",
				"{\"jsonPayload\":{\"headers\":\"Date:Sat, 14 Mar 2020 09:00:00 GMT;\",\"message\":\""
						+ "REQUEST_URL:/a'REQUEST_METHOD:GET'RESPONSE_CODE:201'RESPONSE_TIME:5'NAMESPACE:'ns''REQUEST_HEADERS:"
						+ "x-correlation-id:c-2'REQUEST_BODY:'b'RESPONSE_HEADERS:h'RESPONSE_BODY:'rb'\"}}\n");
		String found = call("GET", "/fallback-2020-03-14/_search", null);
		// As expected here, the correlation id is taken from x-correlation-id inside
		// REQUEST_HEADERS, and the quotes around 'ns' are dropped.
		for (String field : new String[] {"\"REQUEST_METHOD\":\"GET\"", "\"RESPONSE_CODE\":\"201\"", "\"nameSpace\":\"ns\"",
				"\"REQUEST_URL\":\"/a\"", "\"corRID\":\"c-2\"", "\"@timestamp\":\"2020-03-14T09:00:00Z\""}) {
			assertTrue(found + " lacks " + field, found.contains(field));
		}
	}

	@Test
	public void aBadDateSkipsOnlyItsLineAndLiteralSignsSurviveInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// French names the months differently, so parsing "Mar" must not depend on the default
		// locale; the finally block restores it so later tests run as before.
		Locale.setDefault(Locale.FRENCH);
		try {
			call("POST", "/signs/logs/mobile_lle?refresh=true",
					"{\"textPayload\":\"[32/Foo/2020:10:11:12 +0000] TRUE-CLIENT-IP=1.2.3.4 CORRELATION-ID=c-0 "
							+ "URL='GET /bad' 200 1 1 USER-AGENT='a' Channel=web\"}\n"
							+ "{\"textPayload\":\"[12/Mar/2020:10:11:12 +0000] TRUE-CLIENT-IP=1.2.3.4 CORRELATION-ID=c-3 "
							+ "URL='GET /q?a=1+2&p=100%&s=%22x%22' 200 1 1 USER-AGENT='a' Channel=web\"}\n");
		} finally {
			Locale.setDefault(locale);
		}
		String found = call("GET", "/signs-2020-03-12/_search", null);
		// The URL's %22 is expected to be decoded to a double quote, shown escaped in the JSON
		// answer, while the + and the lone % stay literal.
		assertTrue(found, found.contains("\"REQUEST_URL\":\"/q?a=1+2&p=100%&s=\\\"x\\\"\""));
		String all = call("GET", "/signs-*/_count", null);
		assertTrue("only the line with the bad date is skipped: " + all, all.startsWith("{\"count\":1,"));
	}
}
