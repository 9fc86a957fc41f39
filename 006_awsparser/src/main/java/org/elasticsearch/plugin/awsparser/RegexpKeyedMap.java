/*
 * Picks a parser Language from a prebuilt map of entries. A "parser_plugin" entry matching env and
 * tier wins; otherwise, only when adEnabled is "true", a "parser_all_index" entry with a matching
 * ad_tech is used, else the first "default_filter" entry. The last two cases also write the chosen
 * filter to index parser_plugin_<env>_<tier> through the parent's bulk helpers and set
 * NFParseAction.reloadConfig. When no user entry matches and adEnabled is not "true", null is
 * returned.
 */
package org.elasticsearch.plugin.awsparser;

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

public class RegexpKeyedMap extends ParserIndexUtil {

  final Logger logger = LogManager.getLogger(RegexpKeyedMap.class);
  public Language get(String env, String tier, String adTech, String adEnabled, NodeClient client,
      HashMap<String, ArrayList<HashMap<String, Object>>> parserMap, ExceptionErrorUI exceptionErrorUi) {

    // The "parser_plugin" key must be present; a null list would throw in the loop below.
    ArrayList<HashMap<String, Object>> parserPluginList = parserMap.get("parser_plugin");

    for (HashMap<String, Object> pluginEntry : parserPluginList) {

      // The first entry whose env and tier match is returned; later matches are never seen.
      if (pluginEntry.get("env").equals(env) && pluginEntry.get("tier").equals(tier)) {
        if(pluginEntry.get("tech") != null && pluginEntry.get("tech").equals("default")) {
         // The flag is only ever set to true here, never reset.
         NFParseAction.default_flag=true;
        }
        logger.info("Selecting user config index parser");
        return (Language) pluginEntry.get("lan");
      }
    }

    if (adEnabled != null && adEnabled.equals("true")) {
     
      
      ArrayList<HashMap<String, Object>> parserAllList = parserMap.get("parser_all_index");
      
      for (HashMap<String, Object> allEntry : parserAllList) {
        if (allEntry.get("ad_tech").equals(adTech)) {
          dumpParser(env, tier, adTech, client, allEntry);
          NFParseAction.reloadConfig = true;
          // clear empties the caller's map; the reassignment that follows changes only this local
          // variable.
          parserMap.clear();
          parserMap = new HashMap<>();
          logger.info("Selecting AutoDiscovery Parser");
          return (Language) allEntry.get("lan");
        }
      }
      // Reached when no ad_tech matches, including when the list is empty.
      HashMap<String, Object> defaultMap = parserMap.get("default_filter").get(0);
      dumpParser(env, tier, "default_parser", client, defaultMap);
      NFParseAction.reloadConfig = true;
      NFParseAction.default_flag=true;
      parserMap.clear();
      parserMap = new HashMap<>();
      logger.info("Selecting Default Parser");
      return (Language) defaultMap.get("lan");
    } else {
      return null;
    }
  }
  
  public void dumpParser(String env, String tier, String name, NodeClient client, HashMap<String, Object> map) {
    Map<String, Object> hmap = new HashMap<>();
    hmap.put("name", name+"_filter");
    hmap.put("lname", "1");
    // The filter's toString text is encoded with the platform default charset and stored as Base64
    // under "blob".
    String encodedParser = Base64.getEncoder().encodeToString(map.get("filter").toString().getBytes());
    hmap.put("blob", encodedParser);
    if(name.equals("default_parser")) {
     hmap.put("type", "default");
    }
    // The processor is built before the index and used for exactly one document;
    // insertUsingBulkProcessor closes it. For env "prod" and tier "web", the target index is
    // parser_plugin_prod_web.
    BulkProcessor bulkProcessor = getBulkProcessor(client);
    createIndexOnSameNode(client, "parser_plugin_"+env+"_"+tier);
    addSourceInBulkProcessor(bulkProcessor, hmap, "parser_plugin_"+env+"_"+tier, "_doc");
    insertUsingBulkProcessor(bulkProcessor, client, "parser_plugin_"+env+"_"+tier);
  }
}
