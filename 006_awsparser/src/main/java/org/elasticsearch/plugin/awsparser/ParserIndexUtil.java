/*
 * Creates a temporary index, writes documents to it either through a ready bulk request or through
 * a BulkProcessor, refreshes it, and offers checks on string values and on a search request's
 * filters. The BulkProcessor path needs a fixed order: getBulkProcessor clears the shared
 * bulkFailure field and builds the processor, addSourceInBulkProcessor queues documents, and
 * insertUsingBulkProcessor flushes, closes, refreshes and throws any failure the listener
 * recorded. Since bulkFailure lives on the instance, building a new processor on the same object
 * wipes the failure of an earlier one.
 */
package org.elasticsearch.plugin.awsparser;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class ParserIndexUtil {
  private static final Logger logger = LogManager.getLogger(ParserIndexUtil.class);
  /** The last failure of a bulk sent by the processor of getBulkProcessor. */
  private volatile Throwable bulkFailure;
  /**
   * Sends the bulk with a 120 s timeout and no refresh policy, then refreshes the index explicitly
   * so the documents become searchable. Item failures and exceptions are logged and thrown on to
   * the caller.
   */
  public void insertBulkRequestBuilder(BulkRequestBuilder bulkBuilder, NodeClient client, String index) {
    
    // A refresh request exists only for a non-null index, so a null index sends the bulk without
    // any refresh.
    RefreshRequest request = null;
    if (index != null) {
      request = new RefreshRequest(index);
    }
    
    try {
      
      BulkResponse response = bulkBuilder.setTimeout(TimeValue.timeValueSeconds(120))
          .setRefreshPolicy(WriteRequest.RefreshPolicy.NONE).execute()
          .actionGet(TimeValue.timeValueSeconds(120));
      // The refresh runs before the failure check, so items that did succeed become searchable
      // even when the method then throws.
      if (index != null) {
        client.admin().indices().refresh(request)
            .actionGet(TimeValue.timeValueSeconds(60));
      }
      if (response.hasFailures()) {
        for (BulkItemResponse bulkItemResponse : response) {
          if (bulkItemResponse.isFailed()) {
            BulkItemResponse.Failure failure = bulkItemResponse.getFailure();
            logger.info("Error in inserting temp index data :" + failure.getMessage());           
          }
        }
        // buildFailureMessage joins the messages of all failed items into one exception, after
        // each was logged above.
        throw new ElasticsearchException(response.buildFailureMessage());
      }

      logger.debug("MultiSearchResponse Bulk request completed.");

    } catch (ElasticsearchParseException e) {
      logger.error("Exception :", e);
      throw e;
    } catch (Exception e) {
      logger.error("Exception :", e);
      throw e;
    }
  }
  
  public void createIndexOnSameNode(NodeClient client,String index) {
    
    // Both values come from node settings: pinning defaults to true and the shard count to 5.
    // Replicas are always 0, so the index lives only on its primaries.
    boolean tmpIndexOnCurrentNode = client.settings().getAsBoolean("tmp.index.current.node", true);
    int numberOfShards = client.settings().getAsInt("tmp.index.shards", 5);
    IndicesExistsResponse res = client.admin().indices().prepareExists(index).get();
    // An existing index is left as it is; its settings are not checked or changed.
    if (!res.isExists()) {
      if (tmpIndexOnCurrentNode) {
        // Pin the index to the local node; all settings go in one builder since setSettings replaces earlier ones
        client.admin().indices().prepareCreate(index)
            .setSettings(Settings.builder()
                .put("index.routing.allocation.include._id", client.getLocalNodeId())
                .put("index.number_of_shards", numberOfShards)
                .put("index.number_of_replicas", 0)
                .put("index.codec", "default"))
            .get();
        logger.info("Index created on node : " + client.getLocalNodeId());
      } else {
        client.admin().indices().prepareCreate(index)
            .setSettings(Settings.builder().put("index.number_of_shards", numberOfShards)
                .put("index.number_of_replicas", 0)
                .put("index.codec", "default"))
            .get();
      }
    }

  }
  
  /**
   * BigInteger takes a sign and digits of any length, so "99999999999999999999" is true while
   * "1.0" and "" are false.
   */
  public boolean isIntType(String val) {
    boolean isInt;
    try {
      new BigInteger(val);
      isInt = true;
    } catch (NumberFormatException e) {
      isInt = false;
    }
    return isInt;
  }
  /**
   * Float.parseFloat also accepts plain integers, "1e5", "NaN", "Infinity" and a trailing "f" or
   * "d", so all of these count as float; a null argument raises NullPointerException, which is not
   * caught here.
   */
  public boolean isFloatType(String val) {
    boolean isFloat;
    try {
      Float.parseFloat(val);
      isFloat = true;
    } catch (NumberFormatException e) {
      isFloat = false;
    }
    return isFloat;
  }

  public void setMappingAsDouble(NodeClient client,String indexName, String indexType, String fieldName) {
    // Sends a put-mapping request on type _doc that declares fieldName as double, with the name
    // placed into the JSON text as given, and blocks on get() for the reply.
    client.admin().indices().preparePutMapping(indexName).setType("_doc")
        .setSource("{\r\n" + 
            "  \"properties\": {\r\n" + 
            "    \""+fieldName+"\": {\r\n" + 
            "      \"type\": \"double\"\r\n" + 
            "    }\r\n" + 
            "  }\r\n" + 
            "}", XContentType.JSON).get();
  }
  
  

  /**
   * awaitClose closes the processor, so a processor passed here cannot take more requests
   * afterwards. Its boolean result is ignored. A failed bulk of the processor is thrown on.
   */
  public void insertUsingBulkProcessor(BulkProcessor bulkProcessor, NodeClient client, String index) {

    RefreshRequest request = null;
    if (index != null) {
      request = new RefreshRequest(index);
    }
    try {
      // flush sends the queued requests first; awaitClose then waits up to 20 s for bulks still in
      // flight before the refresh.
      bulkProcessor.flush();
      bulkProcessor.awaitClose(20, TimeUnit.SECONDS);

      if (index != null) {
        client.admin().indices().refresh(request)
            .actionGet(TimeValue.timeValueSeconds(60));
      }

      logger.debug("MultiSearchResponse Bulk request completed.");

    } catch (ElasticsearchParseException e) {
      logger.error("Exception :", e);
    } catch (Exception e) {
      // Exceptions here are only logged, not thrown, so a timeout or refresh error alone does not
      // reach the caller.
      logger.error("Exception :", e);
      logger.info("Error in inserting temp index data :" + e.getMessage());
    }
    // The listener's recorded failure is checked after the catch, so a failed bulk is thrown even
    // when closing and refreshing went well.
    if (bulkFailure != null) {
      throw new ElasticsearchException("Error in inserting temp index data", bulkFailure);
    }
  }

  /**
   * A bulk is flushed at 11000 actions, 3 GB or every 300 s. Concurrency is threads minus one, so
   * the default of 4 gives 3 concurrent bulks. The listener keeps a bulk's failure for
   * insertUsingBulkProcessor.
   */
  public BulkProcessor getBulkProcessor(NodeClient client) {
    // Cleared first so a failure from a processor built earlier on this object cannot be thrown
    // for this one.
    bulkFailure = null;
    int numberOfThreads = client.settings().getAsInt("threads.bulk.processor", 4);

    BulkProcessor bulkProcessor = BulkProcessor.builder(client, new BulkProcessor.Listener() {

      @Override
      public void beforeBulk(long executionId, BulkRequest request) {
      }

      @Override
      public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
        if (response.hasFailures()) {
          // Each failing bulk overwrites the field, so only the most recent failure is kept.
          bulkFailure = new ElasticsearchException(response.buildFailureMessage());
        }
      }

      @Override
      public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
        // A bulk that failed as a whole also overwrites the field.
        bulkFailure = failure;
      }
    })
        .setBulkActions(11000).setBulkSize(new ByteSizeValue(3, ByteSizeUnit.GB))
        .setFlushInterval(TimeValue.timeValueSeconds(300))
        .setConcurrentRequests(numberOfThreads - 1)
         .build();

    return bulkProcessor;
  }
  
  
  public void addSourceInBulkProcessor(BulkProcessor bulkProcessor, Map<String, Object> map, String index, String type) {
    // No id is set, so Elasticsearch generates one and each call adds a new document.
    IndexRequest indexRequest = new IndexRequest(index, type);
    bulkProcessor.add(indexRequest.source(map));
  }

  /**
   * Returns the last range among the top-level filter clauses of a bool query, or null if the
   * query is not a bool or has no such filter; must and should clauses are not searched. Example:
   * filters [term, range a, range b] give range b.
   */
  public RangeQueryBuilder getRange(SearchRequest request) {
    RangeQueryBuilder range = null;
    if (request.source().query() instanceof BoolQueryBuilder) {
      BoolQueryBuilder qb = (BoolQueryBuilder) request.source().query();
      List<QueryBuilder> filterList = qb.filter();
      for (int i = 0; i < filterList.size(); i++) {
        if (filterList.get(i).getName().equals("range")) {
          range = (RangeQueryBuilder) filterList.get(i);
        }
      }
    }
    return range;
  }
  
}
