/*
 * Posts three lines to the handler's bulk route and checks which daily akamai index each one lands
 * in, with the node's akamai.TZ set to New York.
 */
package org.elasticsearch.plugin.akamai;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.elasticsearch.cav.NfdbTestCase;
import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

public class AkamaiBulkActionTest extends NfdbTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startNode(Settings.builder().put("akamai.TZ", "America/New_York").build());
	}

	@Test
	public void linesWithAStartTimeAreIndexedByTheirDayInAkamaiTZ() throws Exception {
		// 2020-03-12T02:00:00Z is still 2020-03-11 in New York.
		String lines = "{\"start\":\"1583978400\",\"message\":\"first\"}\n"
				+ "{\"start\":\"1584014400\",\"message\":\"second\"}\n"
				+ "{\"message\":\"no start time\"}\n";
		// The lines are sent URL-encoded; refresh=true makes them searchable before the searches
		// below.
		call("POST", "/akamai/edge/alt_bulk?refresh=true", URLEncoder.encode(lines, "UTF-8"));
		String first = call("GET", "/akamai-2020-03-11/_search", null);
		// start becomes @timestamp in UTC ISO form, and message is renamed log_message.
		assertTrue(first, first.contains("{\"@timestamp\":\"2020-03-12T02:00:00Z\",\"log_message\":\"first\"}"));
		String second = call("GET", "/akamai-2020-03-12/_search", null);
		// The second start, 12:00 UTC, is the same day in New York, so it lands in the later day's
		// index.
		assertTrue(second, second.contains("{\"@timestamp\":\"2020-03-12T12:00:00Z\",\"log_message\":\"second\"}"));
		String count = call("GET", "/akamai-*/_count", null);
		assertTrue("the line without a start time is dropped: " + count, count.startsWith("{\"count\":2,"));
	}
}
