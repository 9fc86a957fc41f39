/*
 * Drives the log parsing endpoints of a local NFDB node through call. Parser scripts are stored
 * base64-encoded in parser_plugin_<env>_<tier> indexes and read by the node on GET
 * /_nfparse/reload. They are then applied to each log line posted to /_nfparse in bulk form, and
 * the parsed documents land in daily indexes named after the line's target index. All cases share
 * one node, so most reload the configuration before posting lines.
 */
package org.elasticsearch.plugin.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.cav.NfdbTestCase;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

public class NFParseActionTest extends NfdbTestCase {

	private static final String WEB_SCRIPT = "if (log.message.contains(\" INFO \")) { "
			+ "m = rex(log.message, \"^(?<ts>\\S+ \\S+) (?<level>\\w+) (?<text>.*)$\") "
			+ "doc.@timestamp = m[0] doc.level = m[1] doc.text = m[2] }";

	@BeforeClass
	public static void start() throws Exception {
		// Times without a zone are read in New York; the datetime setting lists two patterns
		// separated by ^^.
		startNode(Settings.builder().put("nf.parser.timezone", "America/New_York")
				.put("parser.datetime.pattern", "yyyy-MM-dd HH:mm:ss^^dd/MMM/yyyy:HH:mm:ss").build());
		// Stored once for the class, this is the script for env prod and tier web.
		storeConfig("parser_plugin_prod_web", "1", "web-filter", WEB_SCRIPT);
	}

	private static void storeConfig(String index, String id, String name, String script) throws Exception {
		// The script goes into blob as base64 of its UTF-8 bytes; refresh=true makes the document
		// visible to the next reload.
		call("PUT", "/" + index + "/_doc/" + id + "?refresh=true", "{\"name\":\"" + name + "\",\"blob\":\""
				+ Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)) + "\"}");
	}

	private static String logLine(String index, String fields) {
		// Builds the action line and the line itself; every line has the same type and server, and
		// a source with backslashes.
		return "{\"index\":{\"_index\":\"" + index + "\",\"_type\":\"_doc\"}}\n{" + fields
				+ ",\"type\":\"app\",\"server\":\"s1\",\"source\":\"C:\\\\logs\\\\a.log\"}\n";
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text + " lacks " + part, text.contains(part));
		}
	}

	@Test
	public void pairsAreParsedByTheStoredScriptAndIndexedByDayInUtc() throws Exception {
		call("GET", "/_nfparse/reload", null);
		// The first line has no @timestamp, so its time comes from the script's rex match; the
		// second has no INFO and keeps the agent's @timestamp.
		String answer = call("POST", "/_nfparse?refresh=true",
				logLine("weblogs", "\"message\":\"2020-03-12 06:11:12 INFO started\",\"env\":\"prod\",\"tier\":\"web\",\"user\":\"u1\",\"count\":\"true\"")
						+ logLine("weblogs", "\"message\":\"plain text\",\"env\":\"prod\",\"tier\":\"web\","
								+ "\"@timestamp\":\"2020-03-13 01:00:00\",\"timezone_offset\":\"3600\""));
		assertFalse(answer, answer.contains("\"errors\":true"));
		// The script's 06:11:12 in New York is 10:11:12Z. env is stored as Env, the extra field
		// user is kept, and count "true" adds logsequence. source comes back with its slashes
		// escaped as \/.
		assertContains(call("GET", "/weblogs-2020-03-12/_search", null), "\"server\":\"s1\"", "\"tier\":\"web\"",
				"\"Env\":\"prod\"", "\"type\":\"app\"", "\"message\":\"2020-03-12 06:11:12 INFO started\"",
				"\"source\":\"C:\\/logs\\/a.log\"", "\"user\":\"u1\"", "\"logsequence\":", "\"level\":\"INFO\"",
				"\"text\":\"started\"", "\"@timestamp\":\"2020-03-12T10:11:12Z\"");
		String agentTime = call("GET", "/weblogs-2020-03-13/_search", null);
		// The agent time 01:00:00 minus timezone_offset 3600 is 00:00Z, which keeps the line on
		// the later day.
		assertContains(agentTime, "\"message\":\"plain text\"", "\"@timestamp\":\"2020-03-13T00:00Z\"");
		assertFalse("no count and no agent configuration: no sequence", agentTime.contains("logsequence"));
	}

	@Test
	public void aLineWithoutConfigurationIsAnsweredWithTheErrors() throws Exception {
		call("GET", "/_nfparse/reload", null);
		try {
			// No script exists for env nowhere, so the whole request fails with 422 and an Error
			// array naming the failed line.
			call("POST", "/_nfparse", logLine("weblogs", "\"message\":\"x\",\"env\":\"nowhere\",\"tier\":\"web\""));
			throw new AssertionError("expected 422");
		} catch (ResponseException e) {
			assertEquals(422, e.getResponse().getStatusLine().getStatusCode());
			assertTrue(e.getMessage(), e.getMessage().contains("{\"Error\":[{\"message\":\"Exception at calling language for log--: x"));
		}
	}

	@Test
	public void tiersWithUnderscoresAndAliasesSelectTheirConfiguration() throws Exception {
		storeConfig("parser_plugin_prod_web_api_v2", "1", "api-filter", "doc.parser = \"api\"");
		// The alias gives env stage and tier edge the index of prod and web_api_v2, so both lines
		// run the api script; the tier's underscores do not split it.
		call("POST", "/parser_plugin_prod_web_api_v2/_alias/parser_plugin_stage_edge", null);
		call("GET", "/_nfparse/reload", null);
		call("POST", "/_nfparse?refresh=true",
				logLine("split", "\"message\":\"a\",\"env\":\"prod\",\"tier\":\"web_api_v2\",\"@timestamp\":\"2020-01-01 12:00:00\"")
						+ logLine("split", "\"message\":\"b\",\"env\":\"stage\",\"tier\":\"edge\",\"@timestamp\":\"2020-01-01 12:00:00\""));
		String found = call("GET", "/split-2020-01-01/_search?q=parser:api", null);
		assertContains(found, "\"message\":\"a\"", "\"message\":\"b\"");
	}

	@Test
	public void adEnabledLinesUseTheTechnologyParserElseTheDefaultAndDumpIt() throws Exception {
		storeConfig("parsers_all_index", "1", "nginx", "doc.parser = \"nginx\"");
		// Marks the nginx script with the technology forwarder-parsers-nginx-filter, which is the
		// first line's ad_tech plus -filter.
		call("POST", "/parsers_all_index/_update/1?refresh=true", "{\"doc\":{\"technology\":\"forwarder-parsers-nginx-filter\"}}");
		storeConfig("forwarder_config_default", "1", "default", "doc.parser = \"default\"");
		call("GET", "/_nfparse/reload", null);
		// Both lines set adEnabled. The first finds its technology; the second's unknown ad_tech
		// falls back to forwarder_config_default.
		call("POST", "/_nfparse?refresh=true",
				logLine("ad", "\"message\":\"a\",\"env\":\"qa\",\"tier\":\"api\",\"adEnabled\":\"true\","
						+ "\"ad_tech\":\"forwarder-parsers-nginx\",\"@timestamp\":\"2020-01-01 12:00:00\"")
						+ logLine("ad", "\"message\":\"b\",\"env\":\"qa\",\"tier\":\"batch\",\"adEnabled\":\"true\","
								+ "\"ad_tech\":\"unknown\",\"@timestamp\":\"2020-01-01 12:00:00\""));
		assertContains(call("GET", "/ad-2020-01-01/_search?q=message:a", null), "\"type\":\"app\"", "\"parser\":\"nginx\"");
		// A line on the default parser gets type default_app instead of app.
		assertContains(call("GET", "/ad-2020-01-01/_search?q=message:b", null), "\"type\":\"default_app\"", "\"parser\":\"default\"");
		// The chosen parser is written to parser_plugin_<env>_<tier> with its name and tech; for
		// the default these are default_parser-filter and default-unknown.
		assertContains(call("GET", "/parser_plugin_qa_api/_search", null), "\"name\":\"forwarder-parsers-nginx-filter\"",
				"\"tech\":\"forwarder-parsers-nginx\"");
		assertContains(call("GET", "/parser_plugin_qa_batch/_search", null), "\"name\":\"default_parser-filter\"",
				"\"tech\":\"default-unknown\"");
		// That index is created with an allocation include on _id and five shards.
		assertContains(call("GET", "/parser_plugin_qa_batch/_settings", null), "\"include\":{\"_id\":\"", "\"number_of_shards\":\"5\"");
	}

	@Test
	public void reloadMakesAChangedScriptTakeEffect() throws Exception {
		storeConfig("parser_plugin_dev_app", "1", "app-filter", "doc.version = \"one\"");
		call("GET", "/_nfparse/reload", null);
		String line = logLine("reload", "\"message\":\"m\",\"env\":\"dev\",\"tier\":\"app\",\"@timestamp\":\"2020-01-01 12:00:00\"");
		// Scripts are cached at reload: after version two is stored, the next line still runs
		// version one, so two documents count as one.
		call("POST", "/_nfparse?refresh=true", line);
		storeConfig("parser_plugin_dev_app", "1", "app-filter", "doc.version = \"two\"");
		call("POST", "/_nfparse?refresh=true", line);
		assertContains(call("GET", "/reload-*/_count?q=version:one", null), "\"count\":2");
		// The reload answer is this exact text; the line posted after it runs version two.
		assertEquals("Done, configuration has been reloaded", call("GET", "/_nfparse/reload", null));
		call("POST", "/_nfparse?refresh=true", line);
		assertContains(call("GET", "/reload-*/_count?q=version:two", null), "\"count\":1");
	}

	@Test
	public void agentConfigurationTurnsTheSequenceOn() throws Exception {
		// An agent configuration with sequence_count true adds logsequence even without count on
		// the line. The index is deleted in finally so other cases run without it.
		call("PUT", "/nfagent_config_yml_1/_doc/1?refresh=true", "{\"name\":\"agent.yml\",\"blob\":\""
				+ Base64.getEncoder().encodeToString("level: 1\nsequence_count: true\n".getBytes(StandardCharsets.UTF_8)) + "\"}");
		try {
			call("POST", "/_nfparse?refresh=true",
					logLine("sequence", "\"message\":\"m\",\"env\":\"prod\",\"tier\":\"web\",\"@timestamp\":\"2020-01-01 12:00:00\""));
			assertContains(call("GET", "/sequence-2020-01-01/_search", null), "\"logsequence\":");
		} finally {
			call("DELETE", "/nfagent_config_yml_1", null);
		}
	}

	@Test
	public void testfilterParsesALineWithAOneLineScript() throws Exception {
		// The body's first line is the script and the rest is the message; the answer is the doc
		// JSON itself.
		assertEquals("{\"v\":\"bob\",\"k\":\"user\"}", call("POST", "/_nfparse/testfilter",
				"m = rex(log.message, \"(\\w+)=(\\w+)\") doc.k = m[0] doc.v = m[1]\nuser=bob"));
	}

	@Test
	public void everyStoredScriptIsLoadedAndUntaggedOnesOfOneEnvAndTierAreJoined() throws Exception {
		// Eleven script indexes, many0 to many10, must all load, and env many10 must find its own
		// script.
		for (int i = 0; i < 11; i++) {
			storeConfig("parser_plugin_many" + i + "_app", "1", "app-filter", "doc.n = \"" + i + "\"");
		}
		// The three scripts of join and web are joined, so one document carries a, b and f;
		// scripts of other envs and tiers stay apart.
		storeConfig("parser_plugin_join_web", "1", "a-filter", "x = \"a\" doc.a = x");
		storeConfig("parser_plugin_join_web", "2", "b-filter", "y = \"b\" doc.b = y");
		storeConfig("parser_plugin_join_db", "1", "c-filter", "doc.c = \"c\"");
		storeConfig("parser_plugin_other_web", "1", "d-filter", "doc.d = \"d\"");
		storeConfig("parser_plugin_other_web", "2", "e-filter", "doc.e = \"e\"");
		storeConfig("parser_plugin_join_web", "3", "f-filter", "doc.f = \"f\"");
		storeConfig("parser_plugin_other_db", "1", "g-filter", "doc.g = \"g\"");
		call("GET", "/_nfparse/reload", null);
		call("POST", "/_nfparse?refresh=true", logLine("joined", "\"message\":\"m\",\"env\":\"many10\",\"tier\":\"app\",\"@timestamp\":\"2020-01-01 12:00:00\"")
				+ logLine("joined", "\"message\":\"m\",\"env\":\"join\",\"tier\":\"web\",\"@timestamp\":\"2020-01-01 12:00:00\"")
				+ logLine("joined", "\"message\":\"m\",\"env\":\"other\",\"tier\":\"db\",\"@timestamp\":\"2020-01-01 12:00:00\""));
		assertContains(call("GET", "/joined-2020-01-01/_count?q=n:10", null), "\"count\":1");
		assertContains(call("GET", "/joined-2020-01-01/_search?q=a:a", null), "\"b\":\"b\"", "\"f\":\"f\"");
		assertContains(call("GET", "/joined-2020-01-01/_count?q=g:g", null), "\"count\":1");
	}

	@Test
	public void textWithBackslashesQuotesAndBracesIsStoredAsSent() throws Exception {
		storeConfig("parser_plugin_text_app", "1", "text-filter", "doc.copy = log.message");
		call("GET", "/_nfparse/reload", null);
		String answer = call("POST", "/_nfparse?refresh=true", logLine("text", "\"message\":\"C:\\\\new\\nline\",\"env\":\"text\",\"tier\":\"app\","
				+ "\"@timestamp\":\"2020-01-01 12:00:00\",\"note\":\"{not json\",\"meta\":{\"q\":\"say \\\"hi\\\" \\\\o/\"}"));
		assertFalse(answer, answer.contains("\"errors\":true"));
		// message and copy come back with the same escapes; only the slash in \o/ is written as
		// \/.
		assertContains(call("GET", "/text-2020-01-01/_search", null), "\"message\":\"C:\\\\new\\nline\"",
				"\"copy\":\"C:\\\\new\\nline\"", "\"note\":\"{not json\"", "\"meta\":{\"q\":\"say \\\"hi\\\" \\\\o\\/\"}");
	}

	@Test
	public void aLineWithoutTimeIsStampedWithTheTimeItArrivesInUtc() throws Exception {
		storeConfig("parser_plugin_notime_app", "1", "notime-filter", "doc.seen = \"yes\"");
		call("GET", "/_nfparse/reload", null);
		TimeZone zone = TimeZone.getDefault();
		// The JVM default zone is set to New York while posting, so a stamp in local time would be
		// hours off.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			call("POST", "/_nfparse?refresh=true", logLine("notime", "\"message\":\"m\",\"env\":\"notime\",\"tier\":\"app\""));
		} finally {
			TimeZone.setDefault(zone);
		}
		Matcher stamp = Pattern.compile("\"@timestamp\":\"([^\"]+)\"").matcher(call("GET", "/notime-*/_search", null));
		assertTrue(stamp.find());
		long skew = Math.abs(Duration.between(Instant.parse(stamp.group(1)), Instant.now()).getSeconds());
		// Read as UTC, the stamp must lie within 120 s of now.
		assertTrue(stamp.group(1) + " is " + skew + " s away from now", skew < 120);
	}
}
