/*
 * Picks the compiled parser for an env, tier and ad_tech from the map AddConfig fills. A stored
 * parser_plugin entry is tried first. With auto discovery on, a parser_all_index entry comes next,
 * then the first default_filter entry. A parser from those two later steps is written to
 * parser_plugin_<env>_<tier> with the inherited bulk helpers. reloadConfig is then set and the
 * shared map cleared, so it must be loaded again before the next call.
 */
package org.elasticsearch.plugin.alralia;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.Language;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.node.NodeClient;

public class RegexpKeyedMap extends ParserIndexUtil{

	final Logger logger = LogManager.getLogger(RegexpKeyedMap.class);
	
	/**
	 * Shared by all instances and raised on each dump, giving stored documents a running lname
	 * within this JVM.
	 */
	private static int counter=0;
	
	public Language get(final String env,final String tier,final String ad_tech,final String adEnabled,final NodeClient client,HashMap<String, ArrayList<HashMap<String, Object>>> parserMap,ExceptionErrorUI erOb,ArrayList<Boolean> default_flag) {
		
		ArrayList<HashMap<String, Object>> parser_pluginList=parserMap.get("parser_plugin");
		
		for(HashMap<String, Object> ppMap:parser_pluginList)
		{
			
		// The first matching entry in list order wins; one without tech is taken whatever ad_tech
		// is.
		if (ppMap.get("env").equals(env) && ppMap.get("tier").equals(tier)) {
			
			if(ppMap.get("tech")==null) {
				logger.info("Selecting user config index parser");
				return (Language) ppMap.get("lan");
				
			}
			else if(ppMap.get("tech")!=null && ppMap.get("tech").toString().equals(ad_tech))
			{
				logger.info("Selecting user config index parser(Tech parser dumped through ad)");
				return (Language) ppMap.get("lan");
			}
			else if(ppMap.get("tech").toString().startsWith("default") && ppMap.get("tech").toString().split("default-")[1].equals(ad_tech) )
			{	
				// default_flag needs at least one element; index 0 tells the caller a default
				// parser was chosen.
				default_flag.set(0, true);
				logger.info("Selecting user config index parser(Default parser dumped through ad)");
				return (Language) ppMap.get("lan");
			}
			}
		}
		
		if(adEnabled!=null && adEnabled.equals("true"))
		{
		ArrayList<HashMap<String, Object>> parser_allList=parserMap.get("parser_all_index");
		for(HashMap<String, Object> pAllMap:parser_allList)
		{
			// Cutting at -filter makes a stored forwarder-parsers-x-filter match an ad_tech of
			// forwarder-parsers-x.
			if (pAllMap.get("ad_tech").toString().split("-filter")[0].equals(ad_tech))
			{	
				// If dumpParser throws, reloadConfig stays unset and the map is not cleared.
				dumpParser(env, tier, ad_tech, ad_tech,client,pAllMap);
				NFParseAction.reloadConfig=true;
				
				parserMap.clear();
				parserMap=new HashMap<String,ArrayList<HashMap<String,Object>>>();
				logger.info("Selecting AutoDiscovery Parser");
				return (Language) pAllMap.get("lan");
			}
		}
		// An empty default_filter list throws IndexOutOfBoundsException here.
		HashMap<String, Object> defaultMap=parserMap.get("default_filter").get(0);
		dumpParser(env, tier, "default_parser", ad_tech,client,defaultMap);
		NFParseAction.reloadConfig=true;
		default_flag.set(0, true);
		
		parserMap.clear();
		parserMap=new HashMap<String,ArrayList<HashMap<String,Object>>>();
		logger.info("Selecting Default Parser");
		return (Language) defaultMap.get("lan");	
		}
		return null;
	}
	
	
	public void dumpParser(final String env,final String tier,final String name,final String ad_tech,final NodeClient client,HashMap<String, Object> map)
	{
		Map<String,Object> hmap=new HashMap<String, Object>();
		hmap.put("name", name + "-filter");
		counter++;
		hmap.put("lname", counter);
		String encodedParser=Base64.getEncoder().encodeToString(map.get("filter").toString().getBytes());
		hmap.put("blob", encodedParser);
		if(name.startsWith("default"))
			hmap.put("tech", "default-"+ad_tech);
		else
			hmap.put("tech", ad_tech);
		
		BulkProcessor bulkProcessor=getBulkProcessor(client);
		// The name matches AddConfig's parser_plugin_* search, which splits it back into env and
		// tier.
		createIndexOnSameNode(client, "parser_plugin_" + env + "_" + tier);
		addSourceInBulkProcessor(bulkProcessor, hmap, "parser_plugin_" + env + "_" + tier, "_doc");
		insertUsingBulkProcessor(bulkProcessor, client, "parser_plugin_" + env + "_" + tier);
	}
}
