/*
 * Stand-in for what NFDB adds to Elasticsearch: the node settings NFDB itself knows, its URL
 * parameter pipetempindex, which stock Elasticsearch would refuse, and REST handlers run on a
 * thread pool of their own rather than on the HTTP worker that read the request. The plug-ins
 * block in their handlers, and 009's calls this node over HTTP: on a worker thread that call
 * waits for itself whenever its connection is served by the same worker.
 */
package org.elasticsearch.cav;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.elasticsearch.cav.util.NfRestUtil;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;

public class NfdbPlugin extends Plugin implements ActionPlugin {

    @Override
    public void close() {
        handlers.shutdownNow();
    }

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(NfRestUtil.BASE_URL,
                Setting.simpleString("nf.parser.timezone", Property.NodeScope),
                Setting.simpleString("parser.datetime.pattern", Property.NodeScope),
                Setting.simpleString("tmp.index.current.node", Property.NodeScope),
                Setting.intSetting("tmp.index.shards", 5, 1, Property.NodeScope),
                Setting.intSetting("threads.bulk.processor", 4, 1, Property.NodeScope));
    }

    private final ExecutorService handlers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "nfdb-rest");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public UnaryOperator<RestHandler> getRestHandlerWrapper(ThreadContext threadContext) {
        return handler -> new RestHandler() {
            @Override
            public void handleRequest(RestRequest request, RestChannel channel, NodeClient client) {
                request.param("pipetempindex");
                handlers.execute(threadContext.preserveContext(() -> {
                    try {
                        handler.handleRequest(request, channel, client);
                    } catch (Exception e) {
                        try {
                            channel.sendResponse(new BytesRestResponse(channel, e));
                        } catch (IOException inner) {
                            e.addSuppressed(inner);
                            LogManager.getLogger(NfdbPlugin.class).error("cannot answer a failed request", e);
                        }
                    }
                }));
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
