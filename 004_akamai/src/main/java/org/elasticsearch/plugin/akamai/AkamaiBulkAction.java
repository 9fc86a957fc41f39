/*
 * Turns a URL-encoded body of newline-separated JSON log lines into bulk index operations and
 * submits them, answering POST requests on /{index}/{type}/alt_bulk. prepareRequest reads the same
 * options as _bulk, passes the body through formatToBulk, and returns a consumer that sends the
 * finished request through the node client. formatToBulk reads the akamai.TZ setting on every call
 * to choose each line's daily index.
 */
package org.elasticsearch.plugin.akamai;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestStatusToXContentListener;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mimics _bulk request where the content is transformed into bulk operations before being parsed.<br>
 * akamai.TZ is a timezone as a string in settings parameters such as "Europe/Amsterdam"<br>
 */
public class AkamaiBulkAction extends BaseRestHandler {
    private static final Logger logger = LogManager.getLogger(AkamaiBulkAction.class);

    private final boolean allowExplicitIndex;
    /**
     * Kept so formatToBulk can look up akamai.TZ on each request, not just at construction.
     */
    Settings settings;

    public AkamaiBulkAction(Settings settings, RestController controller) {
        this.settings = settings;
        controller.registerHandler(RestRequest.Method.POST, "/{index}/{type}/alt_bulk", this);
        // Passed to BulkRequest.add; every generated action names _index and _type explicitly, so
        // this setting decides whether they are accepted.
        allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);
    }

    @Override
    public String getName() {
        return "alt_bulk";
    }

    @Override
    public boolean supportsContentStream() {
        return true;
    }

    @Override
    public RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        BulkRequest bulkRequest = Requests.bulkRequest();
        String defaultIndex = request.param("index");
        String defaultType = request.param("type");
        String defaultRouting = request.param("routing");
        logger.info("POST " + defaultIndex + "/" + defaultType + "/alt_bulk");
        FetchSourceContext defaultFetchSourceContext = FetchSourceContext.parseFromRestRequest(request);
        String fieldsParam = request.param("fields");
        if (fieldsParam != null) {
            logger.info("Deprecated field [fields] used, expected [_source] instead");
        }
        String defaultPipeline = request.param("pipeline");
        String waitForActiveShards = request.param("wait_for_active_shards");
        if (waitForActiveShards != null) {
            bulkRequest.waitForActiveShards(ActiveShardCount.parseString(waitForActiveShards));
        }
        bulkRequest.timeout(request.paramAsTime("timeout", BulkShardRequest.DEFAULT_TIMEOUT));
        bulkRequest.setRefreshPolicy(request.param("refresh"));
        // The body is rewritten before parsing, so the defaults passed here sit alongside actions
        // that already carry their own index and type.
        bulkRequest.add(formatToBulk(request.content(), defaultIndex, defaultType), defaultIndex, defaultType, defaultRouting, defaultFetchSourceContext, defaultPipeline, allowExplicitIndex, request.getXContentType());

        // The bulk request is fully built before the consumer runs; the consumer only sends it and
        // relays the response status.
        return channel -> client.bulk(bulkRequest, new RestStatusToXContentListener<>(channel));
    }

    private BytesReference formatToBulk(BytesReference bytes, String index, String type) throws UnsupportedEncodingException {
        // The whole body is decoded first, so "+" becomes a space and %xx escapes are resolved; a
        // malformed escape makes URLDecoder throw IllegalArgumentException.
        String data = URLDecoder.decode(bytes.utf8ToString(), "UTF-8");
        StringBuilder bulk = new StringBuilder();

        for (String s : data.split("\n")) {
            // each line with a start time gets an index action for a daily index; other lines are dropped
            Pattern pattern = Pattern.compile(".*\"start\":\"([0-9]*).*\".*");
            // Group 1 takes only the digits right after "start":", and may be empty, in which case
            // Long.parseLong throws NumberFormatException.
            Matcher match = pattern.matcher(s);

            if (!match.matches()) {
                logger.debug("no start time found, skipping");
            } else {
                // Start is epoch seconds, multiplied by 1000 for Joda's milliseconds, so
                // 1500000000 becomes 1500000000000. If akamai.TZ is unset, settings.get gives null
                // and Joda uses its default zone. For example, with a zone at UTC+2, a line
                // starting at 23:30 UTC goes to index-<next day>.
                DateTime dateTime = new DateTime(Long.parseLong(match.group(1)) * 1000, DateTimeZone.forID(settings.get("akamai.TZ")));
                // index and type are quoted as JSON strings, so they cannot add fields to the action
                bulk.append("{\"index\":{\"_index\":\"" + (index + "-" + dateTime.toString("yyyy-MM-dd")).replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"_type\":\"" + String.valueOf(type).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}\n");
                // the daily index follows akamai.TZ, the timestamp is written in UTC
                bulk.append(s.replace("\"message\"","\"log_message\"").replaceFirst("\"start\":\"([0-9.]*)\"", "\"@timestamp\":\"" + dateTime.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'") + "\"") + "\n");
            }

        }
        // Logs the entire generated bulk body, so debug output grows with request size.
        logger.debug(bulk.toString());
        // Yields an empty body when no line matched the start pattern, leaving the bulk request
        // with no actions.
        return new BytesArray(bulk.toString());

    }
}
