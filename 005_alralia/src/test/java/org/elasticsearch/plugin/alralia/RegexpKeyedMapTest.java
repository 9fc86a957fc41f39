/*
 * Checks how RegexpKeyedMap.get picks a Language from parser lists kept under "parser_plugin",
 * where each entry holds env, tier, tech and lan. As asserted, an entry with a null tech answers
 * any tech of its env and tier, and an exact tech answers only itself. The "default-redis" entry
 * answers tech "redis". An unmatched tech or another env gives null.
 */
package org.elasticsearch.plugin.alralia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class RegexpKeyedMapTest {

	private static HashMap<String, Object> entry(String tier, String tech, Language lan) {
		HashMap<String, Object> entry = new HashMap<>();
		entry.put("env", "prod");
		entry.put("tier", tier);
		entry.put("tech", tech);
		entry.put("lan", lan);
		return entry;
	}

	@Test
	public void theUserParserOfTheEnvAndTierIsChosenByItsTech() {
		Language user = new Language(), tech = new Language(), dumpedDefault = new Language();
		HashMap<String, ArrayList<HashMap<String, Object>>> parserMap = new HashMap<>();
		parserMap.put("parser_plugin", new ArrayList<>(Arrays.asList(entry("web", null, user),
				entry("db", "forwarder-parsers-mysql", tech), entry("cache", "default-redis", dumpedDefault))));
		ExceptionErrorUI erOb = new ExceptionErrorUI();
		RegexpKeyedMap rexmap = new RegexpKeyedMap();

		// A one-element list works as an out-parameter shared by all the calls below: get leaves
		// it false for the first two lookups and sets it to true once the default entry is the
		// match.
		ArrayList<Boolean> flag = new ArrayList<>(Arrays.asList(false));
		assertSame(user, rexmap.get("prod", "web", "any", null, null, parserMap, erOb, flag));
		assertSame(tech, rexmap.get("prod", "db", "forwarder-parsers-mysql", null, null, parserMap, erOb, flag));
		assertFalse(flag.get(0));
		assertSame(dumpedDefault, rexmap.get("prod", "cache", "redis", null, null, parserMap, erOb, flag));
		assertTrue("a dumped default parser marks the type", flag.get(0));
		assertNull(rexmap.get("prod", "db", "other", null, null, parserMap, erOb, flag));
		assertNull(rexmap.get("qa", "web", "any", "false", null, parserMap, erOb, flag));
	}
}
