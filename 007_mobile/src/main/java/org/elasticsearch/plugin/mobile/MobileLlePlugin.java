/*
 * Elasticsearch plugin whose only contribution is one REST handler, a MobileLleRestAction built
 * from the node settings and the REST controller, supplied through the ActionPlugin hook. The
 * plugin itself keeps no state beyond its logger.
 */
package org.elasticsearch.plugin.mobile;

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

public class MobileLlePlugin extends Plugin implements ActionPlugin {

    private static final Logger logger =  LogManager.getLogger(MobileLlePlugin.class);

    @Inject
    public MobileLlePlugin() {
        // The message is emitted once each time the plugin is constructed.
        logger.warn("[MobileLlePlugin] Create the MobileLlePlugin plugin and installed it into NFDB.");
    }

    public String name() {
        return "Plugin for Mobile LLE";
    }

    public String description() {
        return "Use Mobile-LLE plugin to index logs";
    }
    
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, 
    		ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings,
            SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<DiscoveryNodes> nodesInCluster) {
             // Creating the handler is what binds POST /{index}/{type}/mobile_lle, because the
             // handler registers its route in its own constructor. The list returned here is
             // immutable and holds exactly one element.
             return Collections.singletonList(new MobileLleRestAction(settings, restController));
    }
}
