/*
 * Tests ComputeMathsFunctions on samples that hold the marker value MISSING. It also tests
 * VisDataFormation.designVisualization on a canned multi-search response with three nested bucket
 * aggregations.
 */
package org.elasticsearch.plugin.visApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ComputeMathsFunctionsTest {

	private static final double MISSING = -1.23456789E8;
	private final ComputeMathsFunctions maths = new ComputeMathsFunctions();

	@Test
	public void theMissingSampleMarkerIsLeftOutOfMinAvgAndDeviation() {
		double[] samples = {MISSING, 2, 4};
		assertEquals(2.0, maths.calculateMin(samples), 0);
		assertEquals(4.0, maths.calculateMax(samples), 0);
		assertEquals(3.0, maths.calculateAvg(samples), 0);
		// With the marker dropped, the samples are 2 and 4: the mean is 3 and each sample is off
		// by 1, so the deviation is 1. When every sample is the marker, avg gives 0 while min
		// gives the marker back.
		assertEquals(1.0, maths.calculateSD(samples), 0);
		assertEquals(0.0, maths.calculateAvg(new double[] {MISSING, MISSING}), 0);
		assertEquals(MISSING, maths.calculateMin(new double[] {MISSING, MISSING}), 0);
	}

	@Test
	public void nestedBucketsAreWalkedDownToTheTimeBuckets() {
		Map<String, Integer> metrics = new LinkedHashMap<>();
		metrics.put("count", 101);
		Map<String, Integer> buckets = new LinkedHashMap<>();
		buckets.put("host", 101);
		buckets.put("path", 102);
		buckets.put("@timestamp", 103);
		// The bucket map gives the aggregation ids 101, 102 and 103 that key the nested levels,
		// with @timestamp innermost. Series names join the outer keys with ">". Each series has
		// one slot per time key, in the order 1 then 2, with the marker where it has no bucket.
		// b>/x has only time key 2, so it reads [marker, 1.0].
		String response = "{\"responses\":[{\"aggregations\":{\"101\":{\"buckets\":["
				+ "{\"key\":\"a\",\"doc_count\":6,\"102\":{\"buckets\":[{\"key\":\"/x\",\"doc_count\":4,\"103\":{\"buckets\":"
				+ "[{\"key\":1,\"doc_count\":4}]}},{\"key\":\"/y\",\"doc_count\":2,\"103\":{\"buckets\":[{\"key\":1,\"doc_count\":2}]}}]}},"
				+ "{\"key\":\"b\",\"doc_count\":1,\"102\":{\"buckets\":[{\"key\":\"/x\",\"doc_count\":1,\"103\":{\"buckets\":"
				+ "[{\"key\":2,\"doc_count\":1}]}}]}}]}}}]}";
		String chart = new VisDataFormation().designVisualization(response, metrics, buckets, 0, 60000);
		for (String series : new String[] {"\"vectorName\": \"a>/x\", \"totalCount\": \"\",\"data\": [4.0, -1.23456789E8]",
				"\"vectorName\": \"a>/y\", \"totalCount\": \"\",\"data\": [2.0, -1.23456789E8]",
				"\"vectorName\": \"b>/x\", \"totalCount\": \"\",\"data\": [-1.23456789E8, 1.0]"}) {
			assertTrue(chart + " lacks " + series, chart.contains(series));
		}
		assertTrue(chart, chart.contains("\"arrTimeStamp\": [a, b]"));
	}
}
