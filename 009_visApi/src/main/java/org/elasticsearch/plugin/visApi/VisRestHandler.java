/*
 * Serves POST and PUT on the base URL plus "/unified_vis_data" by turning a JSON body (gte, lte,
 * interval, indexPattern, query) into one _msearch body with nested aggregations, posting it over
 * HTTP to this node's own _msearch endpoint, and handing the raw response to VisDataFormation for
 * the JSON that is sent back. The query text is split at "|VIS" into search text and a spec of the
 * form "metrics by buckets". designMetricAggs runs before designBucketAggs, and both number their
 * aggregations from the shared counter, so metrics take the lowest keys from 101 upward. The maps
 * from name to key let the response be read back. Each request does all this work while holding
 * the handler's monitor, because counter, gte and lte are instance fields.
 */
package org.elasticsearch.plugin.visApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.cav.util.NfRestUtil;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.network.InetAddresses;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VisRestHandler extends BaseRestHandler {

    private int counter;
    /**
     * Applies to both the connect and read timeouts of the _msearch call: 120000 ms.
     */
    int TIMEOUT_VALUE = 1000*120;
    final Logger logger = LogManager.getLogger(VisRestHandler.class);
    private static boolean aggTypeMapFlag = true;
    Map<String, String> aggTypeMap;
    /**
     * Set by designMsearchRequest from the request body, then passed to VisDataFormation later in
     * the same locked block.
     */
    long gte;
    long lte;

    private final boolean allowExplicitIndex;

    private String baseUrl = "/netforest";

    @Inject
    public VisRestHandler(Settings settings, RestController controller) {
        super();
        // Replaces the "/netforest" default, so both the registered routes and the _msearch URL
        // use the configured base.
        baseUrl = NfRestUtil.applyBaseUrl(settings);
        controller.registerHandler(RestRequest.Method.POST, baseUrl+"/unified_vis_data", this);
        controller.registerHandler(RestRequest.Method.PUT, baseUrl+"/unified_vis_data", this);
        this.allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);
    }

    @Override
    public String getName() {
        return "vis_api";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        logger.info("[VisHandler Api] Handle vis query "+request.params());
        // Only requests carrying isWebDashboard=true are processed; any other value, or no value,
        // gets a 400 response.
        if (request.paramAsBoolean("isWebDashboard", false)) {
            logger.info("[VisHandler Api] checking for 'isWebDashboard' parameter "); 
            return prepareRequestIndex(request, client);
        } else {
            logger.info("[VisHandler Api] checking for 'isWebDashboard' parameter not found");
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, "isWebDashboard=true is required"));
        }
    }

    protected RestChannelConsumer prepareRequestIndex(RestRequest request, NodeClient client) throws IOException {
        // ----- Just for Timestamps -----
        Date date = new Date();
        logger.info("[VisHandler Api] Received request at:" + date);

        // The bulk request and the defaults read into it below are built and configured, but no
        // later code here reads them.
        BulkRequest bulkRequest = Requests.bulkRequest();
        String defaultIndex = request.param("index");
        String defaultType = request.param("type");
        if (defaultType == null) {
            defaultType = "_doc";
        } 
        String defaultRouting = request.param("routing");
        FetchSourceContext defaultFetchSourceContext = FetchSourceContext.parseFromRestRequest(request);
        String defaultPipeline = request.param("pipeline");
        String waitForActiveShards = request.param("wait_for_active_shards");
        if (waitForActiveShards != null) {
            bulkRequest.waitForActiveShards(ActiveShardCount.parseString(waitForActiveShards));
        }
        bulkRequest.timeout(request.paramAsTime("timeout", BulkShardRequest.DEFAULT_TIMEOUT));
        bulkRequest.setRefreshPolicy(request.param("refresh"));
        final String[] visData= {null};
        // Elasticsearch plugins must pass the SpecialPermission check before doPrivileged, which
        // lets the outbound HTTP connection run under a security manager.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        AccessController.doPrivileged(
            new PrivilegedAction<Void>() {
                 @Override
                 public Void run() {
                	 // counter, gte and lte belong to one request at a time
                	 synchronized (VisRestHandler.this) {
                	 // Keys are reset for each request, so the first aggregation is always named
                	 // "101".
                	 counter = 101;
               //map used for counting Metrics
                    final Map<String, Integer> metricMap = new LinkedHashMap<>();
               // map used for counting Buckets
                    final Map<String, Integer> bucketMap = new LinkedHashMap<>();
                    
                    // The lookup table is filled once, by the first request; later requests reuse
                    // it.
                    if(aggTypeMapFlag)
                    	addMetricFields();

                    final String requestParams = request.content().utf8ToString();
                    logger.info("Received Query : "+ requestParams);
                    
                    String msearchQuery = designMsearchRequest(requestParams, metricMap, bucketMap);
                    logger.info("Designed msearchQuery : "+ msearchQuery);

                    String msearchResponse = callMsearchApi(msearchQuery, client);

                    logger.debug("msearchResponse : "+ msearchResponse);
                    
                    // The whole pipeline finishes synchronously here, before prepareRequestIndex
                    // returns. The one-element array exists only because the anonymous class
                    // cannot assign a local variable.
                    visData[0] = new VisDataFormation().designVisualization(msearchResponse, metricMap, bucketMap, gte, lte);
                    
                    logger.debug("visData : "+ visData[0]);
                	 }
                    return null;
                 }
            }
        );
        //consumer
        return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "application/json", visData[0]));
    }
    
    private String designMsearchRequest(final String req, final Map<String, Integer> metricMap, final Map<String, Integer> bucketMap){
    	
    	JSONParser parser = new JSONParser();
        Object parsedObject = null;
		try {
            logger.debug("[VisHandler api] Current request being parsed is: {}", req);
			parsedObject = parser.parse(req);
		} catch (ParseException e) {
			logger.error("[VisHandler api] Invalid Json format...{}", e.getMessage());
			throw new IllegalArgumentException("Invalid Json format: " + e, e);
		}
		JSONObject jsonObject = (JSONObject) parsedObject;
		
		// json-simple gives whole numbers as Long, so the cast works for numeric values; a missing
		// key makes unboxing throw.
		gte = (long) jsonObject.get("gte");
		lte = (long) jsonObject.get("lte");
		String interval = (String) jsonObject.get("interval");
		String indexPattern = (String) jsonObject.get("indexPattern");
		String query = (String) jsonObject.get("query");
		logger.info("gte : "+gte+", lte : "+lte+", interval :" + interval+", query :"+ query);
		
		String visPart = null;
		String queryPart = null;
		// For example, "status:200 |VIS avg(bytes) by host[]" gives the search text "status:200 "
		// and the spec " avg(bytes) by host[]". Without "|VIS" the query becomes a document count
		// per timestamp bucket.
		if(query.contains("|VIS")) {
			String[] fields = query.split("\\|VIS");
			queryPart = fields[0];
			visPart = fields[1];
		} else 
		{
			queryPart = query;
			visPart = "count() by @timestamp[]";
		}
		
		queryPart = JSONObject.escape(queryPart);
		logger.info("queryPart: "+ queryPart+", visPart: "+ visPart);
		
		// Splitting on the whole word "by" requires the spec to contain it; with no "by", aggs[1]
		// does not exist and the call throws.
		String []aggs = visPart.split("\\bby\\b");
		String metricAggs = designMetricAggs(aggs[0], metricMap);
        logger.debug("metricAggs : "+ metricAggs);
		String bucketAggs = designBucketAggs(aggs[1], interval, bucketMap);
		logger.debug("bucketAggs : "+ bucketAggs);
		
		String aggregation = mergeBucketAndMetricAggs(bucketAggs, metricAggs);
		logger.debug("Aggregation after Merging Bucket and Metric Part : "+ aggregation);
	
		// _msearch reads newline-delimited JSON: a header line naming the index and a body line,
		// each ending in "\n". The body asks for up to 10000 hits in ascending @timestamp order,
		// filtered by query_string and an epoch_millis range.
		String msearchQuery = "{\"index\":\""+JSONObject.escape(indexPattern)+"\",\"ignore_unavailable\":true}\n" + 
		        "{\"size\":\"10000\",\"sort\":[{\"@timestamp\":{\"order\":\"asc\",\"unmapped_type\":\"boolean\"}}],\"query\":{\"bool\":{\"must\":[],\"filter\":[{\"query_string\":{\"query\":\""+queryPart+"\",\"analyze_wildcard\":true}},{\"range\":{\"@timestamp\":{\"gte\":"+gte+",\"lte\":"+lte+",\"format\":\"epoch_millis\"}}}],\"must_not\":[]}},\"highlight\":{\"pre_tags\":[\"@NetForest-highlighted-field@\"],\"post_tags\":[\"@/NetForest-highlighted-field@\"],\"fields\":{\"*\":{}},\"require_field_match\":false,\"fragment_size\":2147483647},"+aggregation+"}\n";

		return msearchQuery;
	
    }
    
    private String mergeBucketAndMetricAggs(String bucketAggs, String metricAggs) {
		StringBuilder sb = new StringBuilder(bucketAggs);
		// The number of "\"aggs\":" markers equals the number of bucket levels, because each
		// bucket opens one object pair that stays open.
		int countBucket = bucketAggs.split("\"aggs\":").length-1;
		if(metricAggs.length() > 10) {
			sb.append(","+metricAggs);
		}
		for(int i=0; i< countBucket; i++) {
			sb.append("}}");
		}
		return sb.toString();
	}
    
    /**
     * Each comma-separated entry is "op(args)". The op name is stored in metricMap under its
     * original case, mapped to the current counter value. COUNT and COUNTRATE produce no
     * aggregation and do not advance the counter, so they share the key of the next metric or
     * bucket, whose document count stands in for them.
     */
    private String designMetricAggs(String metricagg, Map<String, Integer> metricMap) {
    	logger.debug("metricAgg Parts before 'BY' : " + metricagg);
    	String metricAggs = "";
		String[] metricFields = metricagg.split(",");
        StringBuilder sb = new StringBuilder("\"aggs\": {");
        for (String metricField : metricFields) {
            final String [] opsPart = metricField.split("\\(");
            if(opsPart[0].length()<2)
            	throw new RuntimeException("Parsing Error at "+metricField+" An Aggregate Operation Expected");
            metricMap.put(opsPart[0].trim(), counter);
            String queryAggType = opsPart[0].toUpperCase().trim();
            if(queryAggType.equals("COUNT")||queryAggType.equals("COUNTRATE"))
            	continue;
            logger.debug("opsPart[1] : " + opsPart[1] + "length: " + opsPart[1].length());
            String queryAggField = "";
            if (opsPart[1].length()>1) {
            	opsPart[1] = opsPart[1].trim();
            	// The closing ")" is dropped and the rest split on spaces. Tokens containing
            	// customLabel or enableColor are skipped, and the last remaining token becomes the
            	// field; "avg(bytes)" gives "bytes".
            	final String [] attribute = opsPart[1].substring(0, opsPart[1].length()-1).split(" ");
            	for(String field : attribute) {
            		if(field.contains("customLabel") || field.contains("enableColor")) {
            			continue;
            		}
            		queryAggField = field;
            	}
            }            
			// the median is the 50th percentile
			sb.append("\"" + counter + "\": {\"" + aggTypeMap.get(queryAggType) + "\": {\"field\":\"" + JSONObject.escape(queryAggField) + "\""
					+ (queryAggType.equals("MEDIAN") ? ",\"percents\":[50]" : "") + "}},");
			counter++;
		}
        // Removes the trailing comma; if nothing was appended, it removes the "{" instead, which
        // yields the short string that mergeBucketAndMetricAggs skips.
        metricAggs = sb.substring(0, sb.length() - 1);
    	return metricAggs + "}";

    }
    
    /**
     * Every bucket opens an "aggs" object that the following bucket continues inside, giving one
     * nested chain in spec order. The closing braces are left for mergeBucketAndMetricAggs. An
     * entry with no "[" makes substring throw.
     */
    private String designBucketAggs(String bucketValue, String interval, Map<String, Integer> bucketMap) {
    	logger.debug("BucketAgg Part after 'BY' : " + bucketValue);
		String bucketAggs = "";
		String[] bucketParts = bucketValue.split(",");
		
		StringBuilder sb = new StringBuilder();
		for (String bucket : bucketParts) {
			String bucketField = bucket.substring(0, bucket.indexOf("[")).trim();
			bucketMap.put(bucketField.trim(), counter);
			// @timestamp becomes a date_histogram at the requested interval; any other field
			// becomes a terms aggregation of the top 50 values by count.
			if (!bucketField.equals("@timestamp")) {
				sb.append("\"aggs\": {\"" + counter++
						+ "\": {\"terms\": {\"size\":50, \"field\":\"" + JSONObject.escape(bucketField) + "\", \"order\": {\"_count\":\"desc\"} },");
				
			} else {
				sb.append("\"aggs\": {\"" + counter++
						+ "\": {\"date_histogram\": { \"field\":\"@timestamp\", \"interval\":\""+JSONObject.escape(interval)+"\", \"time_zone\":\"CST6CDT\", \"min_doc_count\":1 },");
			}
		}
		bucketAggs = sb.substring(0, sb.length() - 1);
		return bucketAggs;
    }
    
    private String callMsearchApi(String input, NodeClient client) {
    	String port = "9200";
    	// Special values such as "_local_" or a wildcard bind address give no single address to
    	// connect to, which is why the fallback below asks the node for its published HTTP
    	// address.
    	String host = client.settings().get("network.host");
    	if (host == null || host.startsWith("_") || host.equals("0.0.0.0") || host.equals("::")) {
    		// no single address to call: the node says where its HTTP is published
    		host = InetAddresses.toUriString(client.admin().cluster().prepareNodesInfo(client.getLocalNodeId()).clear().setHttp(true)
    				.get().getNodes().get(0).getHttp().address().publishAddress().address().getAddress());
    	}
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        BufferedReader br = null;
        String data;
        try {
        	// The port stays 9200 unless http.port is set in the node settings.
        	if(client.settings().get("http.port")!=null)
        		port = client.settings().get("http.port");
        }catch (NullPointerException ex) {
        	logger.debug("http.port keyword not defined in nfdb.yml",ex);
        }
        try {
            URL url = new URL("http://" + host + ":" + port+baseUrl+"/_msearch?pipetempindex=true");
            logger.info("URL : "+url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_VALUE);
            conn.setReadTimeout(TIMEOUT_VALUE);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(input.getBytes());
            os.flush();
            // getResponseCode sends the request and waits for the status. For a status of 400 or
            // above, getInputStream throws IOException, which is rethrown unchecked.
            logger.debug("conn getResponseCode()" + conn.getResponseCode());
            logger.debug("HttpURLConnection.HTTP_CREATED201");
            br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
            
            // Lines are joined without separators; that is enough for a JSON response.
            while ((data = br.readLine()) != null) {
            	sb.append(data);
            }

        } catch (MalformedURLException e) {
        	logger.error("[VisHandler api] MalformedURLException in Rest URL...{}", e.getMessage());
        	throw new UncheckedIOException(e);
        } catch (IOException e) {
        	logger.error("[VisHandler api] IOException : in Rest URL...{}", e.getMessage());
        	throw new UncheckedIOException(e);

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                	logger.error("[VisHandler api] closing buffer reader exception.{}", e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                	logger.error("[VisHandler api] closing http connection exception.{}", e.getMessage());
                }
            }
        }
        return sb.toString();
    }
    
    private void addMetricFields() {
    	// Maps the upper-cased op names from the query spec to Elasticsearch aggregation types.
    	aggTypeMap = new HashMap<>();
    	aggTypeMap.put("AVERAGE", "avg");
    	aggTypeMap.put("AVG", "avg");
    	aggTypeMap.put("SUM", "sum");
    	aggTypeMap.put("MEDIAN", "percentiles");
    	aggTypeMap.put("MIN", "min");
    	aggTypeMap.put("MAX", "max");
    	aggTypeMap.put("UNIQUECOUNT", "cardinality");
    	aggTypeMap.put("COUNT", "count");
    	aggTypeMap.put("COUNTRATE", "count");
    	aggTypeMapFlag = false;

    }
    
    @Override
    public boolean canTripCircuitBreaker() {
        return false;
    }

    @Override
    public boolean supportsContentStream() {
        return false;
    }
}
