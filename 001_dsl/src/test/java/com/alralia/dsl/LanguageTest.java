/*
 * Checks the script language end to end. Each case compiles a one-line script, runs it against a
 * log object whose only field is message, and compares the JSON of the document the script fills
 * under doc. An ExceptionErrorUI passed to Language carries the error mode, which setptype
 * changes. It also records failures in its error flag and saved exception, and several cases read
 * these back after the run.
 */
package com.alralia.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alralia.dsl.constructs.Object;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LanguageTest {

	/**
	 * Compiles first, then executes. The payload of the returned value is the doc object, so it is
	 * cast to Object and rendered with toJson.
	 */
	private static String run(String script, String message, ExceptionErrorUI erOb) throws Exception {
		Language language = new Language(erOb);
		language.compile(script);
		Object log = new Object();
		log.set(new Reference("message"), new Value<>(Type.STRING, message));
		return ((Object) language.execute(log).getValue()).toJson();
	}

	private static String run(String script, String message) throws Exception {
		// Uses a fresh ExceptionErrorUI in its default mode, where a failed statement aborts the
		// run with a RuntimeException.
		return run(script, message, new ExceptionErrorUI());
	}

	@Test
	public void mainPrintsTheParsedSampleLine() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Redirects standard output so the JSON that main prints can be inspected; the finally
		// block restores it even if main throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Language.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String json = buffer.toString("UTF-8");
		for (String field : new String[] {"\"clientip\":\"10.1.171.118\"", "\"host\":\"logsrv.example\"",
				"\"port\":\"19011\"", "\"date\":\"2017-08-24\"", "\"time\":\"01:38:46\"", "\"responsetime\":\"0.007\"",
				"\"method\":\"POST\"", "\"url\":\"/CustomerContact/endpoints/OrderNotificationService.wsdl\"",
				"\"status\":\"500\"", "\"bytes\":\"283\"", "\"corRID\":[\"null\"]"}) {
			assertTrue(json + " lacks " + field, json.contains(field));
		}
	}

	@Test
	public void onelineScriptReadsTheLogAndFillsNestedPaths() throws Exception {
		String json = run("doc.a = {} doc.a.b = {x: 1} doc.a.b.c = log.message.subStr(0, 3) "
				+ "if (log.message.startsWith(\"GET\")) { doc.@timestamp = \"t\" } else { doc.other = 1 }", "GET /index");
		assertEquals("{\"a\":{\"b\":{\"c\":\"GET\",\"x\":1}},\"@timestamp\":\"t\"}", json);
	}

	@Test
	public void operatorsFollowPrecedenceAndWholeResultsLoseTheirFraction() throws Exception {
		// Worked values: 1 + 2 * 3 is 7 and (1 + 2) * 3 is 9. 2.5 + 0.5 gives 3 with no fraction,
		// and "a" + 1 joins to "a1". 7 % 4 - 2.5 is 3 - 2.5, so 0.5 keeps its fraction. Equal
		// strings make != false.
		assertEquals("{\"a\":7,\"b\":9,\"c\":3,\"d\":\"a1\",\"e\":true,\"f\":0.5,\"g\":false}",
				run("doc.a = 1 + 2 * 3 doc.b = (1 + 2) * 3 doc.c = 2.5 + 0.5 doc.d = \"a\" + 1 "
						+ "doc.e = 1 < 2 && 2 < 1 || 3 >= 3 doc.f = 7 % 4 - 2.5 doc.g = \"x\" != \"x\"", ""));
		try {
			run("doc.a = \"a\" - 1", "");
			fail("a string minus a number is no operation");
		} catch (RuntimeException e) {
			// The language wraps the operator's failure, so its message is read from the cause
			// rather than from the thrown exception.
			assertTrue(e.getCause().getMessage().startsWith("Illegal operation '-'"));
		}
	}

	@Test
	public void ifBodiesShareTheScopeAndMethodsSeeTheirArguments() throws Exception {
		// y is assigned only inside the if body, yet doc.y reads 2 afterwards, so if bodies write
		// into the enclosing scope. The object method add sees its arguments 40 and 2 and writes
		// 42 into doc.
		assertEquals("{\"r\":42,\"y\":2}",
				run("x = 1 if (x == 1) { y = 2 } else { y = 3 } doc.y = y "
						+ "o = {add: function(a, b) { doc.r = a + b }} o.add(40, 2)", ""));
		assertEquals("{\"y\":3}", run("if (1 > 2) { y = 2 } else { y = 3 } doc.y = y", ""));
	}

	@Test
	public void aBadArrayIndexIsRecordedAndGivesNull() throws Exception {
		ExceptionErrorUI erOb = new ExceptionErrorUI();
		erOb.setPayload("12-34");
		// The regex yields two groups, so m[1] is "34" and m.length() is 2. m[5] is out of range
		// and gives null, which leaves doc.y out of the JSON instead of stopping the run.
		assertEquals("{\"x\":\"34\",\"n\":2}",
				run("m = rex(log.message, \"(\\d+)-(\\d+)\") doc.x = m[1] doc.y = m[5] doc.n = m.length()", "12-34", erOb));
		assertEquals(1, erOb.getErFlag());
		assertTrue(erOb.getSaveExc().getMessage().contains("Grok_Parse_Failure!!"));
	}

	@Test
	public void rexNamedGroupsKvAndJsonWithParseDate() throws Exception {
		// rex is called without keeping its result, yet group("user") reads the named group, so
		// rex leaves its match for later group calls. kv returns a list holding one string of
		// quoted pairs.
		assertEquals("{\"u\":[\"bob\"],\"k\":[\"\\\"a\\\":\\\"1\\\",\\\"b\\\":\\\"2\\\"\"]}",
				run("rex(log.message, \"(?<user>\\w+)@(?<host>\\w+)\") doc.u = group(\"user\") doc.k = kv(\"a=1,b=2\")", "bob@box"));
		// parseDate is given the path t.ts into the JSON parsed from the message. The first format
		// does not match and the second does, and the +0000 offset makes getMilliseconds the UTC
		// epoch value.
		assertEquals("{\"ms\":1577934245000,\"day\":\"20200102\"}",
				run("j = json(log.message) d = parseDate(\"t.ts\", \"yyyy/MM/dd\", \"yyyy-MM-dd HH:mm:ss Z\") "
						+ "doc.day = d.getDate(\"yyyyMMdd\") doc.ms = d.getMilliseconds()",
						"{\"t\":{\"ts\":\"2020-01-02 03:04:05 +0000\"}}"));
	}

	@Test
	public void stringMethods() throws Exception {
		assertEquals("{\"a\":true,\"b\":false,\"c\":2,\"d\":\"aXc\",\"e\":\"a_c\"}",
				run("doc.a = log.message.contains(\"b\") doc.b = log.message.endsWith(\"b\") "
						+ "doc.c = log.message.indexOf(\"c\") doc.d = log.message.replace(\"b\", \"X\") "
						+ "doc.e = log.message.replaceAll(\"[b]\", \"_\")", "abc"));
	}

	@Test
	public void lenientModeTurnsAFailedCallIntoAnEmptyString() throws Exception {
		ExceptionErrorUI erOb = new ExceptionErrorUI();
		// Mode 1 is the lenient mode: the failed call nosuch(1) leaves doc.a as an empty string,
		// the next statement still runs, and the error flag becomes 1.
		erOb.setptype(1);
		assertEquals("{\"a\":\"\",\"b\":\"x\"}", run("doc.a = nosuch(1) doc.b = \"x\"", "", erOb));
		assertEquals(1, erOb.getErFlag());
		try {
			run("doc.a = nosuch(1) doc.b = \"x\"", "");
			fail("a failed call aborts outside the lenient mode");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Exception at:nosuch(1)"));
		}
		ExceptionErrorUI dates = new ExceptionErrorUI();
		// The result is not checked; only the mode left on the error object after every format
		// failed is read.
		run("d = parseDate(\"not a date\", \"yyyy\", \"HH:mm\")", "", dates);
		assertEquals("every format failing sets the lenient mode", 1, dates.getptype());
	}

	@Test
	public void kvRexAndParseDateTakeEachCallOnItsOwn() throws Exception {
		assertEquals("{\"a\":[],\"b\":[\"\\\"b\\\":\\\"2\\\"\"],\"c\":[\"\\\"x\\\":\\\"1\\\",\\\"y\\\":\\\"2\\\"\"]}",
				run("doc.a = kv(\"abc\") k = kv(\"a=1\") doc.b = kv(\"b=2\") doc.c = kv(\"x:1|y:2\", \":\", \"|\")", ""));
		assertEquals("{\"n\":[\"b\"]}", run("rex(log.message, \"(?<=a)(?<n>b)\") doc.n = group(\"n\")", "ab"));
		assertEquals("{\"ms\":808234200000}",
				run("d = parseDate(\"Sat, 12 Aug 1995 13:30:00 GMT\") doc.ms = d.getMilliseconds()", ""));
	}

	@Test
	public void jsonOutputStaysValid() throws Exception {
		// Assigning null adds no key, so only b, s and f appear. The backslash and newline of the
		// message come out escaped, and the doubled comma inside "x,,y" is kept.
		assertEquals("{\"b\":1,\"s\":\"a\\\\b\\nc\",\"f\":\"x,,y\"}",
				run("doc.a = null doc.b = 1 doc.c = null doc.d = null doc.e = null doc.f = \"x,,y\" doc.s = log.message", "a\\b\nc"));
		// rex with no match stores "" in o.m, which compares unequal to 1. t.value reads the
		// boolean of a comparison. 3000000000 + 1 stays exact at 3000000001, beyond the int range.
		assertEquals("{\"big\":3000000001,\"t\":true,\"e\":false,\"v\":\"\"}",
				run("o = {m: rex(\"x\", \"(y)\")} doc.v = o.m t = 1 < 2 doc.t = t.value doc.e = o.m == 1 doc.big = 3000000000 + 1", ""));
	}

	@Test
	public void aFailedLenientCallLeavesNoScopeBehind() throws Exception {
		ExceptionErrorUI erOb = new ExceptionErrorUI();
		erOb.setptype(1);
		// In lenient mode the method body fails on x - "s". Afterwards x, the method's argument,
		// is not visible at top level, so doc.x gets nothing, while the following doc.y = 5 still
		// runs.
		assertEquals("{\"y\":5}", run("o = {f: function(x) { z = x - \"s\" }} o.f(2) doc.x = x doc.y = 5", "", erOb));
	}
}
