package org.elasticsearch.cav;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.settings.Settings;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/** Base of the plug-in tests: one stand-in node a test class, called over REST. */
public abstract class NfdbTestCase {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	protected static NfdbNode node;
	protected static RestClient client;

	protected static void startNode(Settings settings) throws Exception {
		node = NfdbNode.startNode(Settings.builder().put("path.home", home.getRoot().getPath())
				.put("http.port", "0").put("transport.port", "0").put(settings).build());
		client = RestClient.builder(new HttpHost("127.0.0.1", node.httpPort())).build();
	}

	@AfterClass
	public static void stopNode() throws Exception {
		if (client != null) {
			client.close();
		}
		if (node != null) {
			node.close();
		}
	}

	protected static String call(String method, String path, String body) throws Exception {
		Request request = new Request(method, path);
		if (body != null) {
			request.setJsonEntity(body);
		}
		return EntityUtils.toString(client.performRequest(request).getEntity());
	}
}
