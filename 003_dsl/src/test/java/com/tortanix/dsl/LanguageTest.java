/*
 * Checks the script language end to end. Each case compiles a one-line script with a new Language,
 * runs it against a log object holding only message, and compares the JSON of the doc object the
 * script fills. A failed statement aborts the run with a RuntimeException whose message starts
 * with Exception at: followed by the statement.
 */
package com.tortanix.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortanix.dsl.constructs.Object;
import com.tortanix.dsl.constructs.Reference;
import com.tortanix.dsl.constructs.Type;
import com.tortanix.dsl.constructs.Value;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LanguageTest {

	/**
	 * Compiles, then executes; the payload of the returned value is the doc object, rendered by
	 * toJson.
	 */
	private static String run(String script, String message) throws Exception {
		Language language = new Language();
		language.compile(script);
		Object log = new Object();
		log.set(new Reference("message"), new Value<>(Type.STRING, message));
		return ((Object) language.execute(log).getValue()).toJson();
	}

	@Test
	public void mainPrintsTheParsedSampleLine() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Captures standard output for the JSON that main prints; finally restores it even when
		// main throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Language.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String json = buffer.toString("UTF-8");
		for (String field : new String[] {"\"clientip\":\"10.1.171.118\"", "\"host\":\"app-node.example\"",
				"\"port\":\"19011\"", "\"date\":\"2017-08-24\"", "\"time\":\"01:38:46\"", "\"method\":\"POST\"",
				"\"status\":\"500\"", "\"bytes\":\"283\"", "\"corRID\":[\"null\"]"}) {
			assertTrue(json + " lacks " + field, json.contains(field));
		}
	}

	@Test
	public void scriptsReadTheLogAndFillNestedPaths() throws Exception {
		assertEquals("{\"a\":{\"b\":{\"c\":\"GET\",\"x\":1}},\"@timestamp\":\"t\"}",
				run("doc.a = {} doc.a.b = {x: 1} doc.a.b.c = log.message.subStr(0, 3) "
						+ "if (log.message.startsWith(\"GET\")) { doc.@timestamp = \"t\" } else { doc.other = 1 }", "GET /index"));
		// The else branch sets y to 3, and the method add writes 40 + 2 into doc.r.
		assertEquals("{\"r\":42,\"y\":3}", run("if (1 > 2) { y = 2 } else { y = 3 } doc.y = y "
				+ "o = {add: function(a, b) { doc.r = a + b }} o.add(40, 2)", ""));
	}

	@Test
	public void operatorsFollowPrecedence() throws Exception {
		// 1 + 2 * 3 is 7 and (1 + 2) * 3 is 9. 2.5 + 0.5 drops its fraction to 3, "a" + 1 joins to
		// "a1", and the mix of && and || is true.
		assertEquals("{\"a\":7,\"b\":9,\"c\":3,\"d\":\"a1\",\"e\":true}",
				run("doc.a = 1 + 2 * 3 doc.b = (1 + 2) * 3 doc.c = 2.5 + 0.5 doc.d = \"a\" + 1 "
						+ "doc.e = 1 < 2 && 2 < 1 || 3 >= 3", ""));
	}

	@Test
	public void failedAssignmentsAbortAndABadIndexGivesNull() throws Exception {
		assertEquals("{\"x\":\"34\",\"n\":2}",
				run("m = rex(log.message, \"(\\d+)-(\\d+)\") doc.x = m[1] doc.y = m[5] doc.n = m.length()", "12-34"));
		try {
			// doc.a does not exist, so the path cannot be assigned; the message quotes the
			// statement without its spaces.
			run("doc.a.b.c = 1", "");
			fail("a path through a missing object cannot be assigned");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Exception at:doc.a.b.c=1"));
		}
	}

	@Test
	public void rexNamedGroupsKvAndJsonWithParseDate() throws Exception {
		assertEquals("{\"u\":[\"bob\"],\"k\":[\"\\\"a\\\":\\\"1\\\",\\\"b\\\":\\\"2\\\"\"]}",
				run("rex(log.message, \"(?<user>\\w+)@(?<host>\\w+)\") doc.u = group(\"user\") doc.k = kv(\"a=1,b=2\")", "bob@box"));
		// json flattens the nested key to t.ts and returns a list with one string of quoted pairs.
		// parseDate takes the date text itself, skips the first format, which does not match, and
		// uses the second.
		assertEquals("{\"ms\":1577934245000,\"j\":[\"\\\"t.ts\\\":\\\"x\\\"\"],\"day\":\"20200102\"}",
				run("doc.j = json(log.message) d = parseDate(\"2020-01-02 03:04:05 +0000\", \"yyyy/MM/dd\", \"yyyy-MM-dd HH:mm:ss Z\") "
						+ "doc.day = d.getDate(\"yyyyMMdd\") doc.ms = d.getMilliseconds()",
						"{\"t\":{\"ts\":\"x\"}}"));
	}

	@Test
	public void kvRexAndParseDateTakeEachCallOnItsOwn() throws Exception {
		assertEquals("{\"a\":[],\"b\":[\"\\\"b\\\":\\\"2\\\"\"],\"c\":[\"\\\"x\\\":\\\"1\\\",\\\"y\\\":\\\"2\\\"\"]}",
				run("doc.a = kv(\"abc\") k = kv(\"a=1\") doc.b = kv(\"b=2\") doc.c = kv(\"x: 1;; y: 2\", \": \", \";;\")", ""));
		assertEquals("{\"n\":[\"b\"]}", run("rex(log.message, \"(?<=a)(?<n>b)\") doc.n = group(\"n\")", "ab"));
		try {
			// No format matches, so the run aborts at the parseDate statement.
			run("d = parseDate(\"not a date\", \"yyyy-MM-dd\")", "");
			fail("a date that no format matches is an error where it is parsed");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Exception at:parseDate("));
		}
	}

	@Test
	public void jsonOutputStaysValid() throws Exception {
		// Assigning null adds no key; the message's backslash and newline come out escaped.
		assertEquals("{\"b\":1,\"s\":\"a\\\\b\\nc\",\"f\":\"x,,y\"}",
				run("doc.a = null doc.b = 1 doc.c = null doc.d = null doc.e = null doc.f = \"x,,y\" doc.s = log.message", "a\\b\nc"));
		// t.value reads the comparison's boolean, indexOf gives 2 for "c" in "abc", and 3000000000
		// + 1 stays exact beyond the int range.
		assertEquals("{\"big\":3000000001,\"t\":true,\"i\":2}",
				run("t = 1 < 2 doc.t = t.value doc.i = log.message.indexOf(\"c\") * 1 doc.big = 3000000000 + 1", "abc"));
	}
}
