/*
 * Reads parser definitions stored as Base64 text in cluster indices, compiles each with a Language
 * and publishes the lists into a map shared with the caller. Each add method runs its own blocking
 * search and builds a fresh list. It replaces only its own key, and only once that list is
 * complete. addParserPlugin also adds one entry per alias of each source index, sharing that
 * index's compiled Language. The keys written here are the ones RegexpKeyedMap.get reads.
 */
package org.elasticsearch.plugin.alralia;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.Language;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequestBuilder;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Loads parser configurations from cluster indices into the shared parserMap, under the keys
 * "parser_plugin", "parser_all_index" and "default_filter". Each entry holds a compiled Language
 * under "lan" and its source text under "filter".
 */
public class AddConfig {
	private static final Logger logger = LogManager.getLogger(AddConfig.class);
	NodeClient client=null;
	/**
	 * The caller's map, kept by reference; each add method puts a whole new list under its key
	 * rather than changing the old list.
	 */
	HashMap<String, ArrayList<HashMap<String, Object>>> parserMap = null;
	ExceptionErrorUI erOb;
	
	public AddConfig(NodeClient client,HashMap<String, ArrayList<HashMap<String, Object>>> parserMap,ExceptionErrorUI erOb)
	{
		this.client=client;
		this.parserMap=parserMap;
		this.erOb=erOb;
	}
	
	public void addParserPlugin() {

		ArrayList<String> envList= new ArrayList<>();
		ArrayList<String> tierList= new ArrayList<>();
		
		ArrayList<HashMap<String, Object>> parserlist = new ArrayList<>();
		// At most 10000 hits are returned, so further documents in these indices are not loaded.
		final SearchResponse searchResponse = this.client.prepareSearch( "parser_plugin_*").setSize(10000)
				.execute().actionGet();
		searchResponse.getHits().forEach(hit -> {
			Map<String, Object> result = hit.getSourceAsMap();
			String name=(String) result.get("name");
			// dumpParser in RegexpKeyedMap names its documents with a -filter suffix, so they pass
			// this check on reload.
			if (name.contains("filter")) {
				String aliasFilter="";
				Language lan = new Language(erOb);
				String filter = "";
				String index = hit.getIndex();
				logger.debug("index name" + index);
				// Part 2 of the index name is env and the parts from 3 on, joined by underscores,
				// are tier: parser_plugin_prod_web_app gives prod and web_app, and
				// parser_plugin_prod_web gives prod and web. A name with fewer than four parts
				// throws ArrayIndexOutOfBoundsException, which ends the whole load.
				String field[] = index.split("_");
				String env="";
				String tier="";
				if (field.length > 4) {
					env = field[2];
					for (int i = 3; i < field.length; i++) {
							if (i != field.length - 1)
								tier += field[i] + "_";
							else
								tier += field[i];
					}
				} else {
					env = field[2];
					tier = field[3];
				}

				// A document without blob throws NullPointerException, and text that is not Base64
				// throws IllegalArgumentException.
				byte[] blobBytes = Base64.getDecoder().decode(result.get("blob").toString());
				filter = new String(blobBytes, StandardCharsets.UTF_8);
				filter=removeCommentedLines(filter);
				
				HashMap<String, Object> hm = new HashMap<String, Object>();
				boolean merged = false;
				// Documents with a tech value never merge; they always get their own entry below.
				if(envList.contains(env) && tierList.contains(tier) && result.get("tech")==null)
				{
					for(int i=0;i<parserlist.size();i++)
					{
						HashMap<String, Object> bufMap=parserlist.get(i);
						
						// The first entry with the same env and tier is taken, which can also be
						// an alias entry added for an earlier index.
						if(bufMap.get("env").equals(env) && bufMap.get("tier").equals(tier)) {
						
							String bufFilter=bufMap.get("filter").toString();
							// The new document's text comes first and the earlier filter is
							// appended on the next line. The combined text is then compiled again
							// as a whole.
							filter+="\n"+bufFilter;
							lan = new Language(erOb);
							lan.compile(filter);
							hm.put("env", env);
							hm.put("tier", tier);
							hm.put("tech", null);
							hm.put("lan", lan);
							hm.put("filter", filter);
							aliasFilter=filter;
							// hm carries the combined text and its new Language, so a later
							// document for the same pair merges with this combined text.
							parserlist.remove(i);
							parserlist.add(hm);
							merged = true;
							// the merged entry was moved to the end; stop so it is not merged with itself
							break;
						}	
					
				}
				}
				// env and tier seen apart, but never as a pair, make an entry of their own
				if(!merged)
				{
				
					lan = new Language(erOb);
					lan.compile(filter);
					hm.put("env", env);
					hm.put("tier", tier);
					// For a tech on a document whose name begins with default, default is put in
					// front: the tech default-x written by dumpParser becomes defaultdefault-x. A
					// tech beginning with forwarder-parsers is kept. Any other tech becomes null,
					// so such a document acts as a plain user parser.
					if(result.get("tech")!=null && result.get("name").toString().startsWith("default"))
						hm.put("tech", "default"+result.get("tech").toString());
					else if(result.get("tech")!=null && result.get("tech").toString().startsWith("forwarder-parsers"))
						hm.put("tech", result.get("tech").toString());
					else
						hm.put("tech", null);
					
					hm.put("lan", lan);
					hm.put("filter", filter);
					aliasFilter=filter;
					envList.add(env);
					tierList.add(tier);
					
					parserlist.add(hm);
				}
				hm = new HashMap<String, Object>();
				// One blocking alias request is made per document; each alias becomes an extra
				// entry sharing this document's Language and text, merged ones included.
				GetAliasesResponse getAliasesResponse = client.admin().indices().prepareGetAliases()
						.setIndices(index).get();
				ImmutableOpenMap<String, List<AliasMetaData>> aliasesMap = getAliasesResponse.getAliases();
				if (!aliasesMap.isEmpty()) {
					Iterator<List<AliasMetaData>> it = aliasesMap.valuesIt();
					while (it.hasNext()) {
						List<AliasMetaData> aliaslist = it.next();
						for (AliasMetaData ali : aliaslist) {
							hm = new HashMap<String, Object>();
							logger.debug("aliases name " + ali.getAlias());
							String aliasIndex = ali.getAlias();
							// Alias names follow the index-name rule, so an alias with fewer than
							// four parts throws too.
							String aliasField[] = aliasIndex.split("_");
							String aliasEnv="";
							String aliasTier="";
							if (aliasField.length > 4) {
								aliasEnv = aliasField[2];
								for (int i = 3; i < aliasField.length; i++) {
										if (i != aliasField.length - 1)
											aliasTier += aliasField[i] + "_";
										else
											aliasTier += aliasField[i];
								}
							} else {
								aliasEnv = aliasField[2];
								aliasTier = aliasField[3];
							}	
							hm.put("env", aliasEnv);
							hm.put("tier", aliasTier);
							hm.put("tech", null);
							hm.put("lan", lan);
							hm.put("filter", aliasFilter);
							parserlist.add(hm);
						}
					}
				}
			}
		});

		// Stored only after every hit was processed, so a failure above leaves the earlier
		// parser_plugin list in place.
		parserMap.put("parser_plugin", parserlist);
	}
	
	public void addParserAll() {

		ArrayList<HashMap<String, Object>> parserlist = new ArrayList<>();
		MultiSearchResponse responseFromParserAllIndex=null;
		
		SearchRequest req = new SearchRequest("parsers_all_index");
		SearchSourceBuilder searchSourceBuilder= new SearchSourceBuilder();
		searchSourceBuilder.query(QueryBuilders.matchAllQuery());
		searchSourceBuilder.size(10000);
		req.source(searchSourceBuilder);
		try {
				// A single match_all search for up to 10000 hits, waiting 60 seconds; a failure is
				// logged and thrown on.
				responseFromParserAllIndex = client.prepareMultiSearch().add(req).get(TimeValue.timeValueSeconds(60));
		} catch (Exception e) {
			logger.info("Exception :",e);
			throw e;
		}
		
		SearchHit[] searchHits = responseFromParserAllIndex.getResponses()[0].getResponse().getHits().getHits();
		if (searchHits.length > 0) {
			
			for (SearchHit hit : searchHits) {
				Map<String, Object> sourceMap = hit.getSourceAsMap();
				
				// A hit without technology throws NullPointerException. Kept texts are compiled as
				// stored, without removeCommentedLines.
				if(sourceMap.get("technology").toString().startsWith("forwarder-parsers")) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					byte[] blobBytes = Base64.getDecoder().decode(sourceMap.get("blob").toString());
					String filter = new String(blobBytes, StandardCharsets.UTF_8);
					Language lan = new Language(erOb);
					lan.compile(filter);
					
					hm.put("ad_tech", sourceMap.get("technology").toString());
					hm.put("lan", lan);
					hm.put("filter", filter);
					parserlist.add(hm);
						}
			}
		}
		parserMap.put("parser_all_index", parserlist);
	}
	
	
	public void addParserDefault() {

		ArrayList<HashMap<String, Object>> parserlist = new ArrayList<>();
		MultiSearchResponse responseFromParserAllIndex=null;
		
		SearchRequest req = new SearchRequest("forwarder_config_default");
		SearchSourceBuilder searchSourceBuilder= new SearchSourceBuilder();
		searchSourceBuilder.query(QueryBuilders.matchAllQuery());
		searchSourceBuilder.size(10000);
		req.source(searchSourceBuilder);
		try {
				// Like addParserAll but with a 30 second wait and no filter on hits;
				// RegexpKeyedMap.get uses only the first entry.
				responseFromParserAllIndex = client.prepareMultiSearch().add(req).get(TimeValue.timeValueSeconds(30));
		} catch (Exception e) {
			logger.info("Exception :",e);
			throw e;
		}
		
		SearchHit[] searchHits = responseFromParserAllIndex.getResponses()[0].getResponse().getHits().getHits();
		if (searchHits.length > 0) {
			
			for (SearchHit hit : searchHits) {
				Map<String, Object> sourceMap = hit.getSourceAsMap();
				HashMap<String, Object> hm = new HashMap<String, Object>();
				byte[] blobBytes = Base64.getDecoder().decode(sourceMap.get("blob").toString());
				String filter = new String(blobBytes, StandardCharsets.UTF_8);
				Language lan = new Language(erOb);
				lan.compile(filter);
				
				hm.put("lan", lan);
				hm.put("filter", filter);
				parserlist.add(hm);
			}
		}
		parserMap.put("default_filter", parserlist);
	}
	
	private static String removeCommentedLines(String input) {
        // Drop lines whose first non-blank character is '#'
        String[] lines = input.split("\\r?\\n");
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            if (!line.trim().startsWith("#")) {
                result.append(line).append("\n");
            }
        }
        return result.toString().trim();
     }

}
