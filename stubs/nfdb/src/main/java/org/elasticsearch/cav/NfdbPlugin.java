/*
 * Stand-in for what NFDB adds to Elasticsearch: the node settings NFDB itself knows, and its URL
 * parameter pipetempindex, which stock Elasticsearch would refuse.
 */
package org.elasticsearch.cav;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.elasticsearch.cav.util.NfRestUtil;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;

public class NfdbPlugin extends Plugin implements ActionPlugin {

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(NfRestUtil.BASE_URL,
                Setting.simpleString("nf.parser.timezone", Property.NodeScope),
                Setting.simpleString("parser.datetime.pattern", Property.NodeScope),
                Setting.simpleString("tmp.index.current.node", Property.NodeScope),
                Setting.intSetting("tmp.index.shards", 5, 1, Property.NodeScope),
                Setting.intSetting("threads.bulk.processor", 4, 1, Property.NodeScope));
    }

    @Override
    public UnaryOperator<RestHandler> getRestHandlerWrapper(ThreadContext threadContext) {
        return handler -> new RestHandler() {
            @Override
            public void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception {
                request.param("pipetempindex");
                handler.handleRequest(request, channel, client);
            }

            @Override
            public boolean canTripCircuitBreaker() {
                return handler.canTripCircuitBreaker();
            }

            @Override
            public boolean supportsContentStream() {
                return handler.supportsContentStream();
            }

            @Override
            public boolean allowsUnsafeBuffers() {
                return handler.allowsUnsafeBuffers();
            }
        };
    }
}
