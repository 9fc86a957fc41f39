/*
 * Starts an embedded local node and creates index towns, whose name field uses serbian_analyzer.
 * It indexes three towns: one in Cyrillic, one in plain Latin and one in Latin with diacritics.
 * The tests compare analyze API tokens across scripts and run match queries in one script against
 * documents in another. They also check that the node started the plugin's service.
 */
package org.elasticsearch.plugin.serbianplugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.component.Lifecycle;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.node.internal.InternalNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerbianAnalyzerTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static Node node;
	private static Client client;

	@BeforeClass
	public static void startNode() throws Exception {
		// The temporary folder rule gives the node a fresh home for each run; HTTP and multicast
		// discovery are off because the tests use only the in-process client.
		node = NodeBuilder.nodeBuilder().local(true).settings(ImmutableSettings.settingsBuilder()
				.put("path.home", home.getRoot().getPath()).put("cluster.name", "serbian-test")
				.put("network.host", "127.0.0.1").put("http.enabled", false)
				.put("discovery.zen.ping.multicast.enabled", false)
				.put("plugin.serbianplugin.host", "127.0.0.1").put("plugin.serbianplugin.port", 9301)).node();
		client = node.client();
		client.admin().indices().prepareCreate("towns").setSettings("{\"number_of_replicas\":0}")
				.addMapping("town", "{\"town\":{\"properties\":{\"name\":{\"type\":\"string\",\"analyzer\":\"serbian_analyzer\"}}}}")
				.get();
		client.prepareIndex("towns", "town", "1").setSource("name", "Чачак на Морави").get();
		client.prepareIndex("towns", "town", "2").setSource("name", "Novi Sad").get();
		client.prepareIndex("towns", "town", "3").setSource("name", "Šabac").get();
		// Without this refresh the three documents would not yet be visible to the searches in
		// aSearchInOneScriptFindsTheOther.
		client.admin().indices().prepareRefresh("towns").get();
	}

	@AfterClass
	public static void stopNode() {
		node.close();
	}

	private static List<String> tokens(String text) {
		List<String> tokens = new ArrayList<>();
		for (AnalyzeResponse.AnalyzeToken token : client.admin().indices().prepareAnalyze("towns", text)
				.setAnalyzer("serbian_analyzer").get().getTokens()) {
			tokens.add(token.getTerm());
		}
		return tokens;
	}

	private static List<String> idsMatching(String text) {
		List<String> ids = new ArrayList<>();
		client.prepareSearch("towns").setQuery(QueryBuilders.matchQuery("name", text)).get().getHits()
				.forEach(hit -> ids.add(hit.getId()));
		// Hits arrive in score order; sorting the ids makes the list comparable with a fixed
		// expected list.
		ids.sort(null);
		return ids;
	}

	@Test
	public void cyrillicLatinAndPlainSpellingsGiveTheSameTokens() {
		assertEquals(java.util.Arrays.asList("cacak", "na", "moravi"), tokens("Чачак на Морави"));
		assertEquals(tokens("Чачак Шабац Ђурђевдан Љиљана"), tokens("Čačak Šabac Đurđevdan Ljiljana"));
		assertEquals(tokens("Čačak Šabac"), tokens("cacak sabac"));
	}

	@Test
	public void aSearchInOneScriptFindsTheOther() {
		assertEquals(java.util.Arrays.asList("1"), idsMatching("cacak"));
		assertEquals(java.util.Arrays.asList("3"), idsMatching("Шабац"));
		// Lower-case Cyrillic "нови сад" finds "Novi Sad" because both the indexed text and the
		// query go through the same analyzer.
		assertEquals(java.util.Arrays.asList("2"), idsMatching("нови сад"));
	}

	@Test
	public void theNodeStartsThePluginService() {
		// The cast to InternalNode is the way to reach the node's injector, which holds the
		// service instance the node started.
		assertEquals(Lifecycle.State.STARTED,
				((InternalNode) node).injector().getInstance(SerbianPluginService.class).lifecycleState());
	}
}
