/*
 * Registers this Elasticsearch plugin, whose only contribution is the REST handler NFParseAction,
 * built from the node settings and REST controller the node passes in.
 */
package org.elasticsearch.plugin.alralia;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;

public class AlraLiaPlug extends Plugin implements ActionPlugin {
	private static final Logger logger = LogManager.getLogger(AlraLiaPlug.class);

	/**
	 * Run by the plugin loader; it only logs at warn level, so installation shows in the node log.
	 */
	@Inject public AlraLiaPlug() {
		logger.warn("[AlraLiaPlug] Create the AlraLiaPlugin plugin and installed it into NFDB.");
		
	}

	public String name() {
		return "AlraLiaPlugin";
	}

	public String description() {
		return "Use AlraLiaPlugin to parse log in nfdb";
	}


	
	/**** Add Custom Rest Handler *****/

	public List<RestHandler> getRestHandlers(final Settings settings, final RestController restController,
			final ClusterSettings clusterSettings, final IndexScopedSettings indexScopedSettings,
			final SettingsFilter settingsFilter, final IndexNameExpressionResolver indexNameExpressionResolver,
			final Supplier<DiscoveryNodes> nodesInCluster) {
		// The singleton list makes NFParseAction the only REST handler this plugin adds.
		return Collections.singletonList(new NFParseAction(settings, restController));
	}
	
}
