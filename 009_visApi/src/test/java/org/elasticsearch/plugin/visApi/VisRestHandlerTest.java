/*
 * Starts a node, loads three documents into vis-2020.03.12 and asks /unified_vis_data for charts
 * over a two-minute window in one-minute slots. Each test passes its own query to chart and looks
 * for fragments of the JSON answer, matching layout and number formatting as exact text.
 */
package org.elasticsearch.plugin.visApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.elasticsearch.cav.NfdbTestCase;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

public class VisRestHandlerTest extends NfdbTestCase {

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket closes before the node
		// starts, so the node can take that port as its http.port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The handler calls its own node at http.port, and at its published address when network.host
		// is a special value.
		startNode(Settings.builder().put("network.host", "_local_").put("http.port", String.valueOf(port)).build());
		call("PUT", "/vis-2020.03.12", "{\"mappings\":{\"properties\":{\"@timestamp\":{\"type\":\"date\"},"
				+ "\"host\":{\"type\":\"keyword\"},\"latency\":{\"type\":\"long\"},\"bytes\":{\"type\":\"long\"}}}}");
		call("POST", "/vis-2020.03.12/_bulk?refresh=true",
				"{\"index\":{}}\n{\"@timestamp\":\"2020-03-12T10:00:10Z\",\"host\":\"a\",\"latency\":10,\"bytes\":10}\n"
						+ "{\"index\":{}}\n{\"@timestamp\":\"2020-03-12T10:00:20Z\",\"host\":\"b\",\"latency\":30,\"bytes\":30}\n"
						+ "{\"index\":{}}\n{\"@timestamp\":\"2020-03-12T10:01:05Z\",\"host\":\"a\",\"latency\":50,\"bytes\":50}\n");
	}

	private static String chart(String query) throws Exception {
		return call("POST", "/unified_vis_data?isWebDashboard=true", "{\"gte\":1584007200000,\"lte\":1584007320000,"
				+ "\"interval\":\"1m\",\"indexPattern\":\"vis-*\",\"query\":\"" + query + "\"}");
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text + " lacks " + part, text.contains(part));
		}
	}

	@Test
	public void theDefaultChartCountsDocumentsByTime() throws Exception {
		// The window 1584007200000 to 1584007320000 spans 120000 ms, so 1m gives two slots. The
		// first two documents fall in the first slot and the third in the second, giving [2.0,
		// 1.0], a mean of 1.5 and a deviation of 0.5.
		assertContains(chart("*"), "\"metaData\": [\"@timestamp\"]", "\"arrTimeStamp\": [1584007200000, 1584007260000]",
				"{ \"metricName\": \"count\", \"vectorName\": \"_all\", \"totalCount\": \"\",\"data\": [2.0, 1.0], \"graphID\": 101,",
				"\"max\": 2.0, \"min\": 1.0, \"avg\": 1.5, \"stdDev\": 0.5, \"lastSample\": 1.0, \"sampleCount\":2 }");
	}

	@Test
	public void aMetricOnAFieldIsComputedPerTimeBucket() throws Exception {
		// Latency per slot is (10 + 30) / 2 = 20 and then 50, so the mean of the two samples is 35
		// and each sample lies 15 away from it.
		assertContains(chart("host:a OR host:b|VIS avg(latency) by @timestamp[]"),
				"\"metricName\": \"avg\", \"vectorName\": \"_all\", \"totalCount\": \"\",\"data\": [20.0, 50.0]",
				"\"max\": 50.0, \"min\": 20.0, \"avg\": 35.0, \"stdDev\": 15.0, \"lastSample\": 50.0");
	}

	@Test
	public void theMedianOfAFieldNamedWithByIsComputedPerTimeBucket() throws Exception {
		// The field name bytes begins with the letters by, which the query parsing has to tell
		// apart from the by before @timestamp; the median of 10 and 30 is 20.
		assertContains(chart("*|VIS median(bytes) by @timestamp[]"),
				"\"metricName\": \"median\", \"vectorName\": \"_all\", \"totalCount\": \"\",\"data\": [20.0, 50.0]");
	}

	@Test
	public void aTermsBucketBeforeTimeGivesASeriesPerTerm() throws Exception {
		assertContains(chart("*|VIS count() by host[],@timestamp[]"), "\"metaData\": [\"host\",\"@timestamp\"]",
				"\"vectorName\": \"a\", \"totalCount\": \"\",\"data\": [1.0, -1.23456789E8]",
				"\"min\": 1.0, \"avg\": 1.0, \"stdDev\": 0.0, \"lastSample\": 0.0",
				"\"vectorName\": \"b\", \"totalCount\": \"\",\"data\": [-1.23456789E8, 1.0]");
	}

	@Test
	public void withoutIsWebDashboardTheRequestIsRefused() throws Exception {
		try {
			call("POST", "/unified_vis_data", "{}");
			throw new AssertionError("expected an error answer");
		} catch (ResponseException e) {
			assertEquals(400, e.getResponse().getStatusLine().getStatusCode());
			assertTrue(e.getMessage(), e.getMessage().contains("isWebDashboard=true is required"));
		}
	}
}
