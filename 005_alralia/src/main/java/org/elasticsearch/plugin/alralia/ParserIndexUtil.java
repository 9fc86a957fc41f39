/*
 * Helpers for writing documents into temporary indices and for inspecting values and queries. Bulk
 * writes take one of two paths. insertBulkRequestBuilder sends a prepared bulk at once. The
 * processor path calls getBulkProcessor, then addSourceInBulkProcessor per document, then
 * insertUsingBulkProcessor to flush, close and refresh. The bulkFailure field links the
 * processor's listener to insertUsingBulkProcessor, so a failure surfaces only through the
 * instance that made the processor. RegexpKeyedMap extends this class and follows that path in
 * dumpParser.
 */
package org.elasticsearch.plugin.alralia;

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
	
	
	
	public void insertBulkRequestBuilder(BulkRequestBuilder bulkBuilder, NodeClient client, String index) {
		RefreshRequest request = null;
		if (index != null)
			request = new RefreshRequest(index);
		try {
			// With refresh policy NONE the documents become searchable only through the explicit
			// refresh below, made only when an index name is given.
			bulkBuilder.setTimeout(TimeValue.timeValueSeconds(120));		
			BulkResponse response = bulkBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.NONE).execute()
										.actionGet(TimeValue.timeValueSeconds(120));

			if (index != null) {
				client.admin().indices().refresh(request).actionGet(TimeValue.timeValueSeconds(60));
			}

			// Item failures are only logged, and exceptions are logged and not thrown, so the
			// caller gets no sign of missing documents.
			if (response.hasFailures()) {
				for (BulkItemResponse bulkItemResponse : response) {
					if (bulkItemResponse.isFailed()) {
						BulkItemResponse.Failure failure = bulkItemResponse.getFailure();
						logger.info("Error in inserting temp index data :" + failure.getMessage());
					}
				}
			}

			logger.debug("MultiSearchResponse Bulk request completed.");
		} catch (ElasticsearchParseException e) {
			logger.error("Exception :",e);
		} catch (Exception e) {
			logger.error("Exception :",e);
		}

	}

	public void createIndexOnSameNode(NodeClient client, String index) {
		
		// tmp.index.current.node, default true, pins the new index to this node; tmp.index.shards,
		// default 5, sets its shard count, and replicas are 0 either way.
		boolean tmpIndexOnCurrentNode=client.settings().getAsBoolean("tmp.index.current.node",true);
		int numberOfShards=client.settings().getAsInt("tmp.index.shards",5);
		
		IndicesExistsResponse res = client.admin().indices().prepareExists(index).get();
		// An existing index is left as it is, even if its settings differ.
		if (!res.isExists()) {
			// Allocation filtering on include._id with the local node id places every shard of the
			// index on this node.
			if(tmpIndexOnCurrentNode)
			{
			// One builder, since setSettings replaces the settings of an earlier call.
			client.admin().indices().prepareCreate(index)
					.setSettings(
							Settings.builder().put("index.routing.allocation.include._id", client.getLocalNodeId())
					.put("index.number_of_shards", numberOfShards)
					.put("index.number_of_replicas", 0)
					.put("index.codec", "default"))
					.get();
			logger.info("Index created on node : " + client.getLocalNodeId());
			}
			else
			{
				client.admin().indices().prepareCreate(index).setSettings(Settings.builder().put("index.number_of_shards", numberOfShards)
					.put("index.number_of_replicas", 0)
					.put("index.codec", "default"))
					.get();
			}
		}
		
	}
	
	public boolean isIntType(String val) {
        boolean isInt;
        try {
            // BigInteger takes any number of digits with an optional sign, so 99999999999999999999
            // is true, while 1.0, 1e3 and a blank string are false.
            new BigInteger(val);
            isInt = true;
        } catch (NumberFormatException e1) {
            isInt = false;
        }
        return isInt;
    }
	
	public boolean isFloatType(String val) {
        boolean isFloat;
        try {
        	// Float.parseFloat also accepts forms such as 1e3, 2f, NaN and Infinity and ignores
        	// surrounding whitespace. A value beyond float range parses to Infinity and still
        	// counts.
        	Float.parseFloat(val);
        	isFloat = true;
        } catch (NumberFormatException e1) {
            isFloat = false;
        }
        return isFloat;
    }
	
	public void setMappingAsDouble(NodeClient client, String indexName, String indexType,String fieldName) {
		// escape the field name so it cannot break out of the JSON string
		String escapedFieldName = fieldName.replace("\\", "\\\\").replace("\"", "\\\"");
		// get() blocks and throws if the cluster rejects the mapping, for instance when the field
		// already has another type.
		client.admin().indices()
			    .preparePutMapping(indexName)
			    .setType("_doc")
			    .setSource("{\r\n" + 
			    		"  \"properties\": {\r\n" + 
			    		"    \""+escapedFieldName+"\": {\r\n" + 
			    		"      \"type\": \"double\"\r\n" + 
			    		"    }\r\n" + 
			    		"  }\r\n" + 
			    		"}",
			        XContentType.JSON)
			    .get();
	}
	
	/**
	 * Flushes pending requests and closes the processor, waiting up to 20 seconds. The processor
	 * cannot be reused afterwards. The refresh makes the documents searchable. A failed bulk of the
	 * processor is thrown on.
	 */
	public void insertUsingBulkProcessor(BulkProcessor bulkProcessor, NodeClient client, String index) {
		
		RefreshRequest request = null;
		if (index != null) {
			request = new RefreshRequest(index);
		}
		try {
			
			bulkProcessor.flush();
			// awaitClose waits for in-flight bulks, so their listener callbacks have run before
			// bulkFailure is read below.
			bulkProcessor.awaitClose(20,TimeUnit.SECONDS);
			
			if (index != null)
				client.admin().indices().refresh(request).actionGet(TimeValue.timeValueSeconds(60));
			logger.debug("MultiSearchResponse Bulk request completed.");
		} catch (ElasticsearchParseException e) {
			logger.error("Exception :", e);
		} catch (Exception e) {
			logger.error("Exception :", e);
			logger.info("Error in inserting temp index data :" + e.getMessage());
		} 
		// Read outside the try so a bulk failure is thrown even when closing or refreshing failed
		// and was only logged.
		if (bulkFailure != null) {
			throw new ElasticsearchException("Error in inserting temp index data", bulkFailure);
		}
	}
	
	/**
	 * Flushes at 11000 actions, 3 GB or every 300 seconds. Concurrency is threads.bulk.processor
	 * minus one, so the default of 4 allows 3, and a setting of 1 makes flushes synchronous. The
	 * listener keeps a bulk's failure for insertUsingBulkProcessor.
	 */
	public BulkProcessor getBulkProcessor(NodeClient client) {
		// Cleared so a failure left by an earlier processor of this instance does not fail the
		// next insert.
		bulkFailure = null;
		int numberOfThreads=client.settings().getAsInt("threads.bulk.processor", 4);
		BulkProcessor bulkProcessor = BulkProcessor.builder(client, new BulkProcessor.Listener() {

			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				// do nothing

			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				// Per-item failures come with a response; the message built from them replaces any
				// failure stored before.
				if (response.hasFailures()) {
					bulkFailure = new ElasticsearchException(response.buildFailureMessage());
				}
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				// Called when the bulk request as a whole failed, not single items.
				bulkFailure = failure;
			}

		}).setBulkActions(11000).setBulkSize(new ByteSizeValue(3, ByteSizeUnit.GB))
				.setFlushInterval(TimeValue.timeValueSeconds(300)).setConcurrentRequests(numberOfThreads-1).build();

		return bulkProcessor;
	}
	
	public void addSourceInBulkProcessor(BulkProcessor bulkProcessor,Map<String, Object> map,String index,String type)
	{
		
		// No id is set, so the cluster generates one; add may send a bulk at once when a threshold
		// of getBulkProcessor is reached.
		IndexRequest indexRequest=new IndexRequest(index, type);
		bulkProcessor.add(indexRequest.source(map));
	}
	
	public RangeQueryBuilder getRange(SearchRequest request)
	{
		RangeQueryBuilder range=null;
		// Only filter clauses of a top-level bool query are searched; a range under must, should
		// or a nested bool is not found, and null is returned.
		if ( request.source().query() instanceof BoolQueryBuilder) {
			BoolQueryBuilder qb=(BoolQueryBuilder)request.source().query();
			List<QueryBuilder> listBuilder=qb.filter();
			
				for(int i=0;i<listBuilder.size();i++)
				{
					// With several range filters the last one is returned; the cast relies on
					// getName of a RangeQueryBuilder being range.
					if(listBuilder.get(i).getName().equals("range"))
					{
						range=(RangeQueryBuilder)listBuilder.get(i);
					}
				}
		}
		return range;
	}
}
