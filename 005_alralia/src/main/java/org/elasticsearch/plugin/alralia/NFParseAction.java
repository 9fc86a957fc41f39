/*
 * Handles the netforest _nfparse REST routes. Each request body holds pairs of lines: a bulk
 * action line, then a JSON log record. Every record is run through a DSL program chosen by its
 * env, tier and ad_tech, turned into an index document and added to one bulk request. The parser
 * programs live in parserMap, which the reload route clears and which the next record refills
 * through AddConfig, both under the map's own lock. Errors from any step are gathered on an
 * ExceptionErrorUI and collected after each record into a JSON list that turns the reply into 422
 * while the bulk still runs.
 */
package org.elasticsearch.plugin.alralia;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.Language;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.cav.util.LicenseFeedUtil;
import org.elasticsearch.cav.util.NfRestUtil;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestStatusToXContentListener;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One instance serves every route registered on it, so parserMap and seqNum are shared by
 * concurrent requests, while each request builds its own mapper, error holder and bulk body.
 */
public class NFParseAction extends BaseRestHandler
{
    final Logger logger = LogManager.getLogger(NFParseAction.class);
    private final boolean allowExplicitIndex;
    private Settings settings;
    RestController controller;
    /**
     * Parser configurations filled by AddConfig and read through RegexpKeyedMap; access is guarded
     * by synchronizing on this map object, so the field must keep pointing at the same map.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> parserMap = new HashMap<>();
    /**
     * Static, so it is shared by every instance; it starts true so that the first parsed record
     * loads the configuration, and the reload route sets it again.
     */
    public static volatile boolean reloadConfig = true;
    private String nodeName;
    private String baseUrl = "/netforest";
    /**
     * Source of the logsequence value; it grows by one for each document whose sequence flag is
     * on, across all requests.
     */
    AtomicInteger seqNum = new AtomicInteger(0);
    /**
     * Gets each request's body size added to its consumption count.
     */
    private LicenseFeedUtil lfutil = null;

    @Inject
    public NFParseAction(Settings settings, RestController controller)
    {
	// The route prefix comes from the settings; /netforest is only the field's starting value.
	baseUrl = NfRestUtil.applyBaseUrl(settings);
	// Bulk-style routes. The index and type path params only feed the bulk defaults, since each
	// document below names its own index in the action line.
	controller.registerHandler(RestRequest.Method.POST, baseUrl+"/_nfparse", this);
	controller.registerHandler(RestRequest.Method.PUT, baseUrl+"/_nfparse", this);
	controller.registerHandler(RestRequest.Method.POST, baseUrl+"/{index}/_nfparse", this);
	controller.registerHandler(RestRequest.Method.PUT, baseUrl+"/{index}/_nfparse", this);
	controller.registerHandler(RestRequest.Method.POST, baseUrl+"/{index}/{type}/_nfparse", this);
	controller.registerHandler(RestRequest.Method.PUT, baseUrl+"/{index}/{type}/_nfparse", this);

	// Register Configuration Reload Requests
	lfutil = LicenseFeedUtil.getInstance(settings);   
	controller.registerHandler(RestRequest.Method.GET, baseUrl+"/_nfparse/reload", new BaseRestHandler()
	{
	    @Override
	    public String getName()
	    {
		return "alralia_reload";
	    }
	    @Override
	    protected RestChannelConsumer prepareRequest(RestRequest request,
		    NodeClient client)
	    {
		// parserMap and reloadConfig change together, under the lock that parsing reads them with
		synchronized (parserMap) {
		reloadConfig = true;
		// An empty map together with the flag makes the next parsed record call AddConfig before
		// any lookup.
		parserMap.clear();
		}
		return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "Done, configuration has been reloaded"));
	    }
	});
	
	// The test route sits outside baseUrl and never indexes; it only runs a config against one log
	// line.
	controller.registerHandler(RestRequest.Method.POST, "/_nfparse/testfilter", new BaseRestHandler()
	{
	    @Override
	    public String getName()
	    {
		return "alralia_testconfig";
	    }
	    @Override
	    protected RestChannelConsumer prepareRequest(RestRequest request,
		    NodeClient client)
	    {
		ExceptionErrorUI erOb = new ExceptionErrorUI();
		// The body needs at least two lines: the first is compiled as the DSL program and the
		// second is passed in as the message field. Any further lines are ignored.
		String req[] = request.content().utf8ToString().split("\\n");
		final String config = req[0];
		final String logs = req[1];
		Language lang = new Language(erOb);
		// The Language is built with erOb, whose error flag is checked after execution below.
		lang.compile(config);
		
		com.alralia.dsl.constructs.Object testInput = new com.alralia.dsl.constructs.Object();
		try {
		  testInput.set(new Reference("message"), new Value(Type.STRING, logs));
		} catch (Exception e) {
		    e.printStackTrace();
		    RuntimeException ex = new RuntimeException("unable to get message:");
		    ex.initCause(e);
		    // expSet stores the exception on erOb only when no error is flagged yet; the throw
		    // then ends this request.
		    expSet(ex,erOb);
		    throw ex;
		}
		com.alralia.dsl.constructs.Object testOutput;
		try {
		    testOutput = (com.alralia.dsl.constructs.Object) lang.execute(testInput).getValue();
		}catch (Exception e) {
		    e.printStackTrace();		
		    RuntimeException ex = new RuntimeException("unable to parse logs:");
		    ex.initCause(e);
		    expSet(ex,erOb);
		    throw ex;
		}
		
		// A flag of 1 means some step stored an exception. The holder is reset and that exception
		// becomes the response; otherwise the program's output object is returned as JSON.
		if(erOb.getErFlag()==1) {
		erOb.setErFlag(0);
		Exception exRet=erOb.getSaveExc();
		erOb.setSaveExc(null);
		erOb.setPayload("");
		
		return channel -> channel.sendResponse(new BytesRestResponse(channel,exRet)); 
		}
		else {
		return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK,"application/json", testOutput.toJson()));
		}
	    }
	});
	
	// Whether a bulk action line may name its own index, read from the standard multi-request
	// setting.
	allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);
	this.settings = settings;
	this.controller = controller;
	
	this.nodeName = Node.NODE_NAME_SETTING.get(settings);
    }

    public String getName()
    {
	return "alralia plugin";
    }
    /**Method to fetch configuration from the configuration index and parse the logs
     *  
     * @param request
     * @param client
     * @return RestChannelConsumer
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public RestChannelConsumer prepareRequest(final RestRequest request,
	    final NodeClient client) throws IOException
    {  
	// A one-element list, so the anonymous action below can hold a mutable flag. It is passed to
	// the configuration lookup, and a true value marks records as parsed by the default
	// configuration; nothing in this method sets it back to false.
	ArrayList<Boolean> default_flag = new ArrayList<>();
	// One error holder for the whole request. It is reset after each record, so each record
	// reports at most the first error stored for it.
	ExceptionErrorUI erOb = new ExceptionErrorUI();
	default_flag.add(0, false);
	
	// Taken once per request; it becomes the timestamp of any record with neither a parsed nor an
	// agent timestamp.
	final Date date = new Date();
	List<String> formatsList = null;
	// Zone name for timestamps whose record sends no offset of its own; when null, getTimestamp
	// uses UTC.
	String timezone = client.settings().get("nf.parser.timezone");
	try {
	    // Patterns in parser.datetime.pattern are separated by ^^, so "yyyy-MM-dd
	    // HH:mm:ss^^dd/MM/yyyy HH:mm:ss" gives two patterns, tried in that order. When the setting
	    // is missing, trim throws and the single default pattern is used.
	    formatsList = Arrays.asList(client.settings().get("parser.datetime.pattern").trim().split("\\^\\^"));
	}catch(Exception e) {
	    if (formatsList == null || formatsList.size() == 0) {
		formatsList = new ArrayList<>();
		formatsList.add("yyyy-MM-dd HH:mm:ss,SSS");
	    }
	}
	logger.debug("timezone in yml["+timezone+"] formatsList["+formatsList.toString()+"] ="+formatsList.size());
	
	logger.debug("[_nfparse] Received request at:" + date);
	BulkRequest bulkRequest = Requests.bulkRequest();
	String defaultIndex = request.param("index");
	String defaultType = request.param("type");
	if(defaultType == null)
	    defaultType = "_doc";	
	String defaultRouting = request.param("routing");
	FetchSourceContext defaultFetchSourceContext = FetchSourceContext.parseFromRestRequest(request);
	String defaultPipeline = request.param("pipeline");
	String waitForActiveShards = request.param("wait_for_active_shards");
	if (waitForActiveShards != null)
	{
	    bulkRequest.waitForActiveShards(ActiveShardCount.parseString(waitForActiveShards));
	}
	bulkRequest.timeout(request.paramAsTime("timeout", BulkShardRequest.DEFAULT_TIMEOUT));
	bulkRequest.setRefreshPolicy(request.param("refresh"));

	// Consumption counts the raw body bytes before any parsing, so records that later fail are
	// counted too.
	lfutil.addConsumption(request.content().length()); // Add to consumption count
	// Lines alternate action, record, action, record; isActionLine tracks the pairing, so an
	// action line with no record after it adds nothing.
	String lines[] = request.content().utf8ToString().split("\\n");
	ObjectMapper mapper = new ObjectMapper();      
	// Jackson may not force private members open. Unknown properties are ignored, so extra record
	// keys reach additionalFields instead of failing the read.
	mapper.configure(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS, false); 
	mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
		false);
	JSONParser parser = new JSONParser();
	// Accumulates the rewritten bulk body: an action line and a document line for each record.
	StringBuilder sb = new StringBuilder();
	RegexpKeyedMap rexmap = new RegexpKeyedMap();
	// An array so the anonymous action can read it; it always holds the action line just before
	// the current record.
	final String act[] = new String[1];
	boolean isActionLine = true;
	// Collects one JSON entry per failed record. Each entry ends with a comma, and the last comma
	// is removed when the list is closed.
	StringBuilder exceptionsList=new StringBuilder("{\"Error\":[");
	boolean isError = false;
	for(String line : lines) {
	    if(isActionLine) {
		logger.debug("first line of log [" + line +" ]");
		act[0] = line; 
		isActionLine = false;
		continue;
	    }
	    // Each record is handled inside a privileged block. Checking SpecialPermission first
	    // follows the usual Elasticsearch pattern for plugin code that raises its privileges.
	    SecurityManager sm = System.getSecurityManager();
	    if (sm != null) {
		sm.checkPermission(new SpecialPermission());
	    }

	    // An effectively final copy, so the anonymous class can capture it.
	    final List<String> finalFormatsList = formatsList;
	    AccessController.doPrivileged(new PrivilegedAction<Void>() {
		@SuppressWarnings("unchecked")
		public Void run() {
		    System.loadLibrary("awt");
		    try{
			logger.debug("second line of log [" + line +" ]");
			// The record is read twice: into NFPluginFields for the known fields, and as a raw
			// JSONObject for everything else.
			NFPluginFields fields = mapper.readValue(line, NFPluginFields.class);
			String adEnabled = fields.getAdEnabled();
			String requestTimezoneOffset = fields.getTimezone_offset();
			Language lan = null;
			
			// Now logs are in fileds so need to populate object
			JSONObject jsonFields = (JSONObject) parser.parse(line);
			Set<?> jsonKeyList = jsonFields.keySet();
			// The message is kept on the holder, so error texts can quote the failing record.
			erOb.setPayload(fields.getMessage());
			String env = fields.getEnv();
			String tier = fields. getTier();
			String ad_tech = fields.getAd_tech();
			// Refill and lookup run under the same lock as the reload route, so a clear from that
			// route cannot interleave with them.
			synchronized (parserMap) {
			if(reloadConfig) { 
			    // The adEnabled value of the first record after a reload decides whether the All
			    // and Default engines are added for every later record.
			    addconfig(reloadConfig,client, adEnabled, erOb); 
			}
			reloadConfig = false;
			// env and tier are lower-cased before the lookup, so a record without either fails
			// here and is reported through the outer catch.
			lan = rexmap.get(env.toLowerCase(),tier.toLowerCase(),ad_tech,adEnabled,client,parserMap, erOb,default_flag); //pass parameter for default configuration
			}
			com.alralia.dsl.constructs.Object obj = null;
			com.alralia.dsl.constructs.Object input = new com.alralia.dsl.constructs.Object(); 
			
			// Every declared field of NFPluginFields is copied into the DSL input as a string
			// under its own name. A field that is not a String fails the cast and is recorded as
			// an error, while the loop goes on.
			int len = NFPluginFields.class.getDeclaredFields().length;
			Field[] declaredFields = NFPluginFields.class.getDeclaredFields();
			ArrayList<String> pluginFieldList = new ArrayList<String>();
			for(int i=0 ; i<len ;i++) {
			    pluginFieldList.add(declaredFields[i].getName()); 
			    try {
				declaredFields[i].setAccessible(true); 
				input.set(new Reference(declaredFields[i].getName()), new Value(Type.STRING, (String)declaredFields[i].get(fields)));
			    } catch (Exception ex) {
				logger.info("Exception at setting fields ", ex);
				RuntimeException e = new RuntimeException("Exception at setting fields for log--: "+erOb.getPayload());
				e.initCause(ex);
				expSet(e, erOb);
			    }
			}
			Map<String, Object> additionalFields = new HashMap<String, Object>();
			// Record keys that NFPluginFields does not declare are carried over. Nested objects
			// keep their JSON text (mode 1 of replaceTemplate), and scalars are escaped as string
			// content (mode 0). A scalar @timestamp is left out, since the timestamp is set
			// separately.
			for (Object name : jsonKeyList) {
			    if(!pluginFieldList.contains((String) name)) {
				if(!jsonFields.get((String) name).getClass().getSimpleName().equals("JSONObject") && !name.toString().equals("@timestamp") ) { 
				    additionalFields.put((String)name, replaceTemplate(new StringBuilder(jsonFields.get((String) name).toString()),0).toString()); 
				}
				if(jsonFields.get((String) name).getClass().getSimpleName().equals("JSONObject")) {
				    String JsonFieldValue=replaceTemplate(new StringBuilder(jsonFields.get((String) name).toString()),1).toString();
				    additionalFields.put((String)name, JsonFieldValue); 
				}
			    }	    
			}
			try {
			    // A null lan from the lookup also lands in this catch and is recorded as a
			    // language error, leaving obj null.
			    obj = (com.alralia.dsl.constructs.Object) lan.execute(input).getValue();
			} catch (Exception ex) {
			    logger.info("Exception at calling language ", ex);
			    RuntimeException e = new RuntimeException("Exception at calling language for log--: "+erOb.getPayload());
			    e.initCause(ex);
			    expSet(e, erOb);
			}
			StringBuilder message = new StringBuilder(fields.getMessage());
			String dc = fields.getDc();
			String type=fields.getType();
			// If we have log using default configuration, append default to types.
			if(default_flag.get(0).equals(true)) {
			    type = "default_"+type;
			}
			String count=fields.getCount();
			// Escaped here because it is placed inside quotes below without JSONObject.escape.
			message = replaceTemplate(message,0);
			String statictemplate = "";
			// Builds the fixed part of the document as JSON text without its closing brace;
			// getParsedData adds the brace later.
			try{
			    statictemplate = "{\"server\":\""+JSONObject.escape(fields.getServer())+"\",\"tier\":\""+JSONObject.escape(fields.getTier())+"\",\"Env\":\""+JSONObject.escape(fields.getEnv())+"\""+
				",\"type\":\""+JSONObject.escape(type)+"\",\"message\":\""+message.toString()+"\",\"source\":\""+JSONObject.escape(fields.getSource().replaceAll("\\\\", "/"))+"\""; 	
			    if(dc!=null) {
				statictemplate = statictemplate + ",\"dc\":\""+JSONObject.escape(dc)+"\"";
			    }
			    if(fields.getAd_tech()!=null) {
				statictemplate = statictemplate + ",\"ad_tech\":\"" + JSONObject.escape(fields.getAd_tech()) + "\"";
			    }
			    // logsequence is added when the record's own count field is true, or when an agent
			    // config in the nfagent_config_yml indices sets sequence_count to true.
			    if(getSequence(client,count))
			    {
				statictemplate = statictemplate + ",\"logsequence\":"+ seqNum.addAndGet(1);
			    }
			    for(Map.Entry<String, Object> entry : additionalFields.entrySet()) {
				// Nested objects are inserted unquoted as JSON; other values are wrapped in
				// quotes, having been escaped above.
				statictemplate=statictemplate+",\""+JSONObject.escape(entry.getKey())+"\":"+(jsonFields.get(entry.getKey()) instanceof JSONObject ? entry.getValue() : "\""+entry.getValue()+"\"");	   	
			    }
			} catch (Exception e) {
			    RuntimeException ex = new RuntimeException("Error in getting one of the fields for log--: "+erOb.getPayload());
			    logger.info(ex.initCause(e));
			    expSet(ex, erOb);
			}
			logger.debug("static template for every logs:[ "+statictemplate+" ]");
			String nfindex = "";
			String nftype = "";
			String logdate = "";
			String logtimestamp = null;
			try {
			    // After a failed run obj is null, so this throws NullPointerException, which is
			    // treated as no parsed timestamp.
			    logtimestamp = (String) (obj.get(new Reference ("@timestamp")).getValue());  //parser will extract timestamp
			    logger.debug("parse logtimestamp["+logtimestamp+"]");
			    logger.debug("logtimestamp from parsed data: [ " + logtimestamp + " ]");
			}catch(NullPointerException e) {} 
			// The timestamp comes from, in order: the value parsed by the DSL, the agent's
			// timestamp field, then the time the request was received. The first replaces
			// @timestamp inside the DSL output; the other two append @timestamp to the static
			// part.
			if(logtimestamp!=null && !logtimestamp.equals(""))
			{
			    logtimestamp = getTimestamp(logtimestamp, timezone, finalFormatsList, requestTimezoneOffset);
			    obj.set(new Reference ("@timestamp"), new Value(Type.STRING, logtimestamp));
			    // The UTC text from getTimestamp has the date before the T, so parts[0] has the
			    // form yyyy-MM-dd and becomes the index suffix.
			    String parts[] = logtimestamp.split("T");
			    logdate = parts[0];
			} else {
			    logtimestamp = fields.getTimestamp();
			    logger.debug("logtimestamp from agent [ " + logtimestamp + " ]");
			    if(logtimestamp!=null)
			    {
				logtimestamp = getTimestamp(logtimestamp, timezone, finalFormatsList, requestTimezoneOffset);
				String parts[] = logtimestamp.split("T");
				logdate = parts[0];
				String datetemplate = "\"@timestamp\":\"" + logtimestamp + "\" ";
				statictemplate = statictemplate + "," + datetemplate;
			    }else {
				// The current time is formatted with the first configured pattern in UTC, then
				// read back in UTC, so its instant passes through getTimestamp unchanged.
				SimpleDateFormat formatter = new SimpleDateFormat(finalFormatsList.get(0)); 
				formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // read back as UTC below
				logtimestamp = formatter.format(date);
				logtimestamp = getTimestamp(logtimestamp, "UTC", finalFormatsList, null);
				String parts[] = logtimestamp.split("T");
				logdate = parts[0];
				String datetemplate = "\"@timestamp\":\"" + logtimestamp + "\"";
				statictemplate = statictemplate + "," + datetemplate;
			    }
			}
			try {
			    // The index comes from the record's own action line; the name is lower-cased and a
			    // type of doc is mapped to _doc.
			    NFParseActionField field = mapper.readValue(act[0],NFParseActionField.class);
			    nfindex = field.getIndex().get_index().toLowerCase();
			    nftype = field.getIndex().get_type(); 
			    if(nftype.equals("doc"))
			    {
				nftype = "_doc";
			    }
			} catch (Exception e) {
			    RuntimeException ex = new RuntimeException("Error in getting index name or type for log -: \n\nMessage:   "+erOb.getPayload());
			    ex.printStackTrace();
			    logger.debug(ex.initCause(e));
			    expSet(ex, erOb);
			}
			// One index per day: the base name, a dash, then the log's UTC date, so a base of logs
			// gives logs-yyyy-MM-dd.
			String indexname = nfindex + "-" + logdate;
			String action = "{\"index\": {\"_index\":\""+JSONObject.escape(indexname)+"\",\"_type\":\""+JSONObject.escape(nftype)+"\" }}"; 
			if(logtimestamp!=null) {
			    // The parsed fields returned here end with the document's closing brace.
			    String toindex = getParsedData(obj,erOb);
			    logger.debug("dynamic parserd data to index:  [ " +toindex +" ]"); 
			    sb.append(action + "\n" + statictemplate + toindex +"\n");
			    logger.debug("string builder: [ "+sb+" ]");
			}
			else {
			    sb.append(action + "\n" + statictemplate + "\n");
			    logger.debug("string builder while logtimestamp is null: [ "+sb+" ]");
			}	
			logger.info("parse complete doc[" + sb.toString() + "]");
		    }catch(Exception e) {	
			RuntimeException ex = new RuntimeException("Exception Occured for log--: "+erOb.getPayload());
			logger.info(ex.initCause(e));
			expSet(ex, erOb);
		    }
		    return null;
		}
	    });
	    // The next line is again an action line.
	    isActionLine = true;	
	    // Moves this record's stored error, if any, into exceptionsList and resets the holder for
	    // the next record. A message starting with { is inserted as JSON; any other message is
	    // escaped and quoted.
	    if(erOb.getErFlag()==1) {
		erOb.setErFlag(0);
		Exception exRet=erOb.getSaveExc();
		if(exRet != null) {
		isError = true;
		if(exRet.getMessage().charAt(0)=='{') {
		    exceptionsList.append("{\"message\":"); 
		    exceptionsList.append(exRet.getMessage());
		    exceptionsList.append(","); 
		    exceptionsList.append("\"cause\":\""+exRet.getCause()+"\"},"); 
		}
		else {
		    StringBuilder sb1=new StringBuilder(exRet.getMessage());
		    StringBuilder templated = replaceTemplate(sb1,0);
		    exceptionsList.append("{\"message\":\""+templated.toString()+"\" , \n\"cause\":\""+exRet.getCause()+"\"},"); 
		}
		}
		erOb.setSaveExc(null);
		erOb.setPayload("");
		// ptype goes back to 0, so the next record gets the parse failure tag unless it sets the
		// date flag again.
		erOb.setptype(0);
	    }	    
	}
	// If any record failed, the bulk is sent without waiting for its result and a 422 carries the
	// error list; records that did build a document are still indexed. With no errors, the bulk
	// result itself becomes the response.
	if(exceptionsList.length() > 0 && isError) {
	    // Drops the comma after the last entry before closing the array: {"Error":[{...}, becomes
	    // {"Error":[{...}]}.
	    exceptionsList.deleteCharAt(exceptionsList.length() - 1);
	    exceptionsList.append("]}");
	    final String contentType = "text/plain; charset=UTF-8";
	    bulkRequest.add(new BytesArray(sb.toString()), defaultIndex, defaultType, defaultRouting,
		    defaultFetchSourceContext, defaultPipeline, allowExplicitIndex, request.getXContentType());
	    client.bulk(bulkRequest);
	    final BytesRestResponse response = new BytesRestResponse(RestStatus.UNPROCESSABLE_ENTITY, contentType, exceptionsList.toString());
	    return channel -> channel.sendResponse(response);
	}
	
	else {
	bulkRequest.add(new BytesArray(sb.toString()), defaultIndex, defaultType, defaultRouting,
		defaultFetchSourceContext, defaultPipeline, allowExplicitIndex, request.getXContentType());

	return channel -> client.bulk(bulkRequest, new RestStatusToXContentListener<>(channel));
	}
    }    
    /**Method to fetch parsed data from the language and put it in json format for indexing
     * 
     * @param obj
     * @param erOb
     * @return json format string
     */

    private String getParsedData(com.alralia.dsl.constructs.Object obj, ExceptionErrorUI erOb) {
   
	String rextemplate = "";
	int rexlen = 0;
	int ptype=erOb.getptype(); 
	String parse_tag;
	// ptype 1 marks a date parse failure and selects the datetag; any other value gives the
	// parsetag. Each tag carries the closing brace of the document.
	if(ptype==1)
	    parse_tag = ",\"datetag\":\"[_dateparsefailure]\"}";
	else
	    parse_tag =",\"parsetag\":\"[_parsefailure]\"}";
	try {
	    // log_stream is dropped from the output before it is serialised.
	    obj.getObjectMap().remove("log_stream"); 
	    rexlen = obj.toJson(erOb).length();
	    logger.debug("Length of rexlen [" + rexlen + " ]");
	    // A serialised length of 2 or less means the empty object {}, so only the failure tag is
	    // added.
	    if(rexlen <=2) {
		return parse_tag;
	    }
	    else {	
		// toJson escapes backslashes, quotes and line breaks itself
		rextemplate =  obj.toJson(erOb).replaceAll("\\n", "").replaceAll("\\r", "").replaceAll("\\t", "");
		// Strips the outer braces so the fields can follow the static part after a comma.
		rextemplate = rextemplate.substring(1, rextemplate.length()-1);
		logger.debug("rextemplate data [ " + rextemplate + " ]");
		String rightsubpart= "";
		String leftsubpart= ""; 
		// A plugin result stored as a JSON string inside a getresult array is unescaped and
		// spliced in place of that key. For example, "a":"1","getresult":["\"k\":\"v\""] gives
		// ,"a":"1","k":"v"}; text after the first closing quote and bracket is left out.
		if(rextemplate.contains("\"getresult\":[\"")) { 
		    leftsubpart = rextemplate.substring(0, rextemplate.indexOf("\"getresult\":[\""));
		    rightsubpart = rextemplate.substring(rextemplate.indexOf("\"getresult\":[\""), rextemplate.indexOf("\"]")).replaceAll("\\\\", "");
		    rightsubpart = rightsubpart.replaceFirst("\"getresult\":\\[\"","");
		    rightsubpart = rightsubpart.replaceAll("\"\"","\"");
		    logger.debug("leftsubpart when any plugin is used [ " + leftsubpart+ " ]");
		    logger.debug("rightsubpart when any plugin is used [ " + rightsubpart+ " ]");
		    return ","+leftsubpart+rightsubpart+"}";
		} 
		else {
		    // Removes every square bracket from the serialised fields.
		    rextemplate = rextemplate.replaceAll("(\\[|\\])",""); 
		    if(ptype==1)
			return "," +  rextemplate + parse_tag;
		    else                                               
			return "," +  rextemplate + "}";
		}
	    }
	} catch(NullPointerException e) {
	    // A null obj from a failed run ends up here; the error is recorded and only the tag is
	    // added.
	    RuntimeException ex = new RuntimeException("Exception at parsing data for log--: "+erOb.getPayload());
	    logger.info(ex.initCause(e));
	    expSet(ex, erOb);
	    return parse_tag;
	}
    }   
    /**get the sequence count from config index
     * 
     * @param client
     * @param count
     * @return true if sequence flag set as true else false
     */
    private boolean getSequence(NodeClient client, String count) {
	HashMap<String,String> seq_map = new HashMap<>();
	// The search runs on every call, before the count field is checked.
	SearchResponse searchResponse = client.prepareSearch("nfagent_config_yml*").execute().actionGet();
	try {
	    // A record's own count field of true is enough by itself.
	    if(count != null && count.trim().equalsIgnoreCase("true")) {
		return true;
	    } else {
		// Each hit whose name contains yml holds Base64 YAML text in blob. The first row starting
		// with sequence_count is split on the colon, so sequence_count: true stores true under
		// sequence_count. Later hits overwrite earlier ones.
		searchResponse.getHits().forEach(hit -> {
		    Map<String,Object> result = hit.getSourceAsMap();
		    String name = (String)result.get("name");
		    if (name.contains("yml")) {
			String index = hit.getIndex();
			logger.debug("index name"+index);
			byte[] ymlBytes = Base64.getDecoder().decode(result.get("blob").toString());
			String yml = new String(ymlBytes, StandardCharsets.UTF_8);
			String rows [] =  yml.split("\n");
			for(int i=0;i<rows.length;i++) {
			    if(rows[i].trim().toLowerCase().startsWith("sequence_count"))
			    {
				String field []= rows[i].split(":");
				seq_map.put(field[0].trim().toLowerCase(), field[1].trim().toLowerCase());
				logger.debug("field name: "+field[0].trim()+"and field value:"+field[1].trim());
				break;
			    }
			}
		    } 
		});
		// A hit without a name, or with no matching key, throws NullPointerException here or in
		// the loop, which gives false.
		if(!seq_map.isEmpty() && seq_map.get("sequence_count").equals("true"))
		{
		    return true;
		}
		else {
		    return false;
		} 
	    }
	}catch (NullPointerException e)
	{
	    return false;
	}
    }

    @SuppressWarnings("deprecation")
    private void addconfig(boolean reloadConfig, NodeClient client, String adEnabled, ExceptionErrorUI erOb) {
	// Plugin parsers are always added; the All and Default engines are added only when adEnabled
	// is exactly "true".
	AddConfig addConfig = new AddConfig(client,parserMap, erOb);
	addConfig.addParserPlugin();
	//add All and Default engine
	if(adEnabled != null && adEnabled.equals("true")) { 
	    addConfig.addParserAll();
	    addConfig.addParserDefault();
	}
    }
    /**Replace special character with escape character 
     * 
     */
	public StringBuilder replaceTemplate(StringBuilder s, int k) {
		// Backslashes are doubled first, so the escapes added below stay single; k == 1 is JSON
		// text, whose backslashes already are escapes.
		StringBuilder slashReplace = k == 1 ? s : new StringBuilder (Pattern.compile("\\\\").matcher(s).replaceAll("\\\\\\\\"));
		// Newlines become the two characters backslash and n, tabs become a space, and carriage
		// returns are dropped.
		StringBuilder nReplace = new StringBuilder (Pattern.compile("\n").matcher(slashReplace).replaceAll("\\\\n"));
		StringBuilder tReplace = new StringBuilder (Pattern.compile("\t").matcher(nReplace).replaceAll(" "));
		StringBuilder rReplace = new StringBuilder (Pattern.compile("\r").matcher(tReplace).replaceAll(""));
		// In mode 0 every quote gains a backslash, so a"b\c becomes a\"b\\c. In mode 1 the quote
		// step leaves quotes as they are, since the text is already JSON.
		StringBuilder quoteReplace = new StringBuilder (Pattern.compile("\"").matcher(rReplace).replaceAll("\\\\\""));
		StringBuilder quoteReplace1 = new StringBuilder (Pattern.compile("\\\"").matcher(rReplace).replaceAll("\""));
		if(k==1)
			return quoteReplace1;
		else
			return quoteReplace;
	}
    
	/**Replace double backslash with single backslash and n
         * 
         */
    public void replaceDoubleSlashN(StringBuilder sb) {
	int count = 0;
	StringBuilder srb = new StringBuilder(sb);
	for(int i = 0; i<srb.length(); i++) {
	    if (srb.charAt(i) == '\\' && srb.charAt(i+1) == '\\' && srb.charAt(i+2) == 'n') {
		if(count==0) {
		    sb.replace(i,i+3, "\\n"); 
		    count --;
		}
		else {
		    sb.replace(i+count,i+count+3, "\\n"); 	
		    count--;
		}
	    }
	}
	count = 0;
    }
    
    @Override
    public boolean canTripCircuitBreaker()
    {
	// Requests to these routes are not counted against the in-flight request circuit breaker.
	return false;
    }

    @Override
    public boolean supportsContentStream()
    {
	// The body arrives as one whole buffer, not as a stream.
	return false;
    }
    
    /**Convert parsed timestamp into UTC
     * 
     * @param inputDate
     * @param timezone
     * @param formatsList
     * @param requestTimezoneOffset
     * @return converted timestamp
     */

    public String getTimestamp(String inputDate, String timezone, List<String> formatsList, String requestTimezoneOffset) {
	
	// The pattern chosen here is then applied by DateTimeFormatter, which must match the whole
	// text or throw; a null pattern also throws, and the caller records that as the record's
	// error.
	String supportedFormat = getSupportedFormat(formatsList,inputDate);
	ZoneId zone = null;
	if(requestTimezoneOffset != null) {
	    // The record's offset is in seconds and wins over the configured zone; for example, 19800
	    // gives +05:30.
	    zone = ZoneId.ofOffset("", ZoneOffset.ofTotalSeconds(Integer.parseInt(requestTimezoneOffset)));
	    logger.info("InputTime["+inputDate+"] "+zone.getId()+" ["+formatsList.toString()+"]="+formatsList.size());
	} else {
	    // Short IDs such as EST are accepted through SHORT_IDS.
	    zone = ZoneId.of(timezone == null ? "UTC" : timezone, ZoneId.SHORT_IDS); // UTC without nf.parser.timezone
	    logger.info("Selecting timezone from yml---InputTime["+inputDate+"] "+timezone+" ["+formatsList.toString()+"]="+formatsList.size());
	}
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern(supportedFormat);
	LocalDateTime localDateAndTime = LocalDateTime.parse(inputDate,formatter);
	ZonedDateTime zonedDateAndTimeIn = ZonedDateTime.of(localDateAndTime, zone);
	// The local time is read in the chosen zone and moved to the same instant in UTC, so 10:00 at
	// +05:30 becomes 04:30 with a Z suffix.
	ZonedDateTime sDateInUTC = zonedDateAndTimeIn.withZoneSameInstant(ZoneOffset.UTC);
	return sDateInUTC.toString();
    }
    
    /**get the supported format of given timestamp from formatString list 
     * 
     * @param formatStrings list of formats
     * @param dateString log timestamp
     * @return string
     */

    public String getSupportedFormat(List<String> formatStrings, String dateString) {
	// SimpleDateFormat.parse reads from the start and may stop before the end of the text, so the
	// first pattern that accepts a prefix wins; null is returned when none does.
	for (String formatString : formatStrings)
	{
	    try
	    {
		new SimpleDateFormat(formatString).parse(dateString);
		return formatString;
	    }
	    catch (ParseException e) {e.printStackTrace();}
	}

	return null;
    }
    /**initialize ExceptionErrorUI
     * 
     * @param e
     * @param erOb
     */

    public void expSet(Exception e, ExceptionErrorUI erOb) { 
	// Only the first exception is kept until the flag is reset, so later failures of the same
	// record do not replace the reported cause.
	if (erOb.getErFlag() == 0) {
	    erOb.setSaveExc(e);
	    erOb.setErFlag(1);
	} 
    } 

}
