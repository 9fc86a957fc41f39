/*
 * Turns bulk POST or PUT bodies into Elasticsearch bulk index actions: each body line is JSON with
 * a records array, and each record's data is base64 gzip JSON whose top-level fields are copied
 * into every document built from its logEvents. prepareRequest drives the flow, calling
 * gunzipBase64 to unpack, replaceTemplate to escape values, logKey and sha256 to hash messages,
 * and getTimestamp with getSupportedFormat to pick the UTC day in the index name. The same
 * instance also serves a reload route that clears parserMap and a test route that runs a DSL
 * config on a sample log. seqNum and parserMap are instance state shared by all requests.
 */
package org.elasticsearch.plugin.awsparser;

import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;
import static org.elasticsearch.rest.RestRequest.Method.PUT;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.Language;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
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
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestStatusToXContentListener;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NFParseAction extends BaseRestHandler {

	final Logger logger = LogManager.getLogger(NFParseAction.class);
	/**
	 * Error holder written by expSet; the test route builds its own local holder for the Language
	 * it compiles.
	 */
	public ExceptionErrorUI erOb;
	private final boolean allowExplicitIndex;
	private Settings settings;
	RestController controller;
	/**
	 * Emptied by the reload route.
	 */
	HashMap<String, ArrayList<HashMap<String, Object>>> parserMap = new HashMap<>();
	/**
	 * Set true by the reload route; being static and volatile, the value is seen by every instance
	 * and thread.
	 */
	public static volatile boolean reloadConfig = true;
	/**
	 * Reset to false at the start of every parse request.
	 */
	public static volatile boolean default_flag = false;
	private String nodeName;
	/**
	 * Default prefix, replaced in the constructor by what NfRestUtil.applyBaseUrl derives from
	 * settings.
	 */
	private String baseUrl = "/netforest";
	/**
	 * Shared by every request this instance serves, so logsequence keeps rising across requests
	 * and threads; the first event gets 1.
	 */
	AtomicInteger seqNum = new AtomicInteger(0);
	/**
	 * Receives the estimated byte size of every bulk request built by prepareRequest.
	 */
	private LicenseFeedUtil lfutil = null;

	@Inject
	public NFParseAction(Settings settings, RestController controller) {
		erOb = new ExceptionErrorUI();
		baseUrl = NfRestUtil.applyBaseUrl(settings);
		// Six routes cover POST and PUT with no index, with {index} and with {index}/{type}; all
		// reach prepareRequest, which never reads the type param and writes _index explicitly in
		// every action line.
		controller.registerHandler(POST, baseUrl + "/_awsparse", this);
		controller.registerHandler(PUT, baseUrl + "/_awsparse", this);
		controller.registerHandler(POST, baseUrl + "/{index}/_awsparse", this);
		controller.registerHandler(PUT, baseUrl + "/{index}/_awsparse", this);
		controller.registerHandler(POST, baseUrl + "/{index}/{type}/_awsparse", this);
		controller.registerHandler(PUT, baseUrl + "/{index}/{type}/_awsparse", this);
		lfutil = LicenseFeedUtil.getInstance(settings);
		// The reload route lives under the base URL and answers GET with a fixed message after
		// resetting state.
		controller.registerHandler(GET, baseUrl + "/_awsparse/reload",
				new BaseRestHandler() {
			@Override
			public String getName() {
				return "awsparser_reload";
			}

			@Override
			protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
				reloadConfig = true;

				parserMap.clear();


				return channel -> channel.sendResponse(new BytesRestResponse(
						RestStatus.OK,"Done, configuration has been reloaded"));
			}
		});

		// Request body: first line is the parser configuration, second line is the log to test it on.
		controller.registerHandler(POST, "/_awsparse/testfilter", new BaseRestHandler() {
			@Override
			public String getName() {
				return "awsparser_testconfig";
			}

			@Override
			protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
				// A body with fewer than two lines makes req[1] throw; lines after the second are
				// ignored.
				String[] req = request.content().utf8ToString().split("\\n");
				String config = req[0];
				String logs = req[1];
				Exception exRet;
				// each test request keeps its own error state
				ExceptionErrorUI erOb = new ExceptionErrorUI();

				Language lang = new Language(erOb);
				lang.compile(config);  

				// The sample log becomes the message field of a fresh DSL object, which is the
				// input the compiled config runs on.
				com.alralia.dsl.constructs.Object testInput = new com.alralia.dsl.constructs.Object();
				try {
					testInput.set( new Reference("message"), new Value(Type.STRING, logs) );
				}
				catch(Exception e) {
					e.printStackTrace();
					RuntimeException ex= new RuntimeException("unable to get message:");
					ex.initCause(e);
					expSet(ex);
					throw ex;
				}
				
				com.alralia.dsl.constructs.Object testOutput;
				try {
					testOutput = (com.alralia.dsl.constructs.Object) lang.execute(testInput).getValue();
				}
				catch(Exception e) {
					e.printStackTrace();
					RuntimeException ex= new RuntimeException("unable to parse logs:");
					ex.initCause(e);
					expSet(ex);
					throw ex;
				}

				// A set flag means an exception was saved in this request's holder; flag, saved
				// exception and payload are reset before that exception becomes the response.
				if(erOb.getErFlag()==1)
				{
					erOb.setErFlag(0);
					exRet=erOb.getSaveExc();
					erOb.setSaveExc(null);
					erOb.setPayload("");
					return channel -> channel.sendResponse(new BytesRestResponse(channel,exRet));

				}

				// Otherwise the DSL output object goes back as JSON with status 200.
				return channel -> channel
						.sendResponse(new BytesRestResponse(RestStatus.OK,"application/json", testOutput.toJson()));
			}
		});

		// Read from the standard multi-request setting and passed to every bulkRequest.add call.
		allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);

		this.settings = settings;
		this.controller = controller;
		this.nodeName = Node.NODE_NAME_SETTING.get(settings);


	}


	@Override
	public String getName() {
		return "awsparser plugin";
	}

	@Override
	public RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client)
			throws IOException {

		// Each newline-separated line is handled on its own, so one line failing to parse does not
		// stop the others.
		String[] lines = request.content().utf8ToString().split("\\n");

		default_flag=false;
		Date date = new Date();
		List<String> formatsList= null;
		// An absent nf.parser.timezone stays null, and getTimestamp then treats times as UTC.
		final String timezone = client.settings().get("nf.parser.timezone");
		try {
			 // Patterns are separated by ^^, so "yyyy-MM-dd HH:mm:ss,SSS^^dd/MM/yyyy HH:mm:ss"
			 // yields two. When the setting is absent, get returns null, trim throws, and the
			 // catch falls back to the single default pattern.
			 formatsList = Arrays.asList((client.settings().get("parser.datetime.pattern").trim()).split("\\^\\^"));
		} catch (Exception e) {
			if(formatsList == null || formatsList.size() == 0) {
				formatsList = new ArrayList<>();
				formatsList.add("yyyy-MM-dd HH:mm:ss,SSS");
			}
		}


		logger.debug("timezone[" + timezone + "]"+ " formatsList[" + formatsList.toString() + "] =" + formatsList.size());
		logger.debug("[_nfparse] Received request at:" + date);
		// Index, routing, pipeline and source filtering from the URL become bulk defaults; the
		// type default is always _doc.
		BulkRequest bulkRequest = Requests.bulkRequest();
		String defaultIndex = request.param("index");
		String defaultType = "_doc";
		String defaultRouting = request.param("routing");
		FetchSourceContext defaultFetchSourceContext = FetchSourceContext.parseFromRestRequest(request);
		String defaultPipeline = request.param("pipeline");
		String waitForActiveShards = request.param("wait_for_active_shards");
		if (waitForActiveShards != null) {
			bulkRequest.waitForActiveShards(ActiveShardCount.parseString(waitForActiveShards));
		}

		// The timeout and refresh query params apply to the whole bulk request.
		bulkRequest.timeout(request.paramAsTime("timeout", BulkShardRequest.DEFAULT_TIMEOUT));
		bulkRequest.setRefreshPolicy(request.param("refresh"));
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		JSONParser parser = new JSONParser();
       
		List<Exception> failures = new ArrayList<>();
		for (String st : lines) {
	
			
			// Under a security manager the caller must hold SpecialPermission before the parsing
			// runs inside doPrivileged.
			SecurityManager sm = System.getSecurityManager();  
            if (sm != null) {  
                sm.checkPermission(new SpecialPermission());  
            }  

            // Effectively final copy so the anonymous class can capture the pattern list.
            List<String> finalFormatsList = formatsList;
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
                 @Override
                 public Void run() {

                	 try { 
                	 logger.debug("second line of log [" + st +" ]");
 						JSONObject jsonFields=(JSONObject) parser.parse(st);
 						// A line without a records array throws, and the outer catch only prints
 						// it, so that line adds no documents and no entry to failures.
 						JSONArray records = (JSONArray) jsonFields.get("records");
 						
 						for (int i = 0; i < records.size(); i++) {
 							String data=  ((JSONObject) records.get(i)).get("data").toString();
 							// gunzipBase64 returns null on bad input; parsing that null then
 							// throws, and the record lands in failures.
 							String decodedRecord= gunzipBase64(data);
							try {
 								 // The static part holds every top-level record field except
 								 // logEvents and is copied into each event's document.
 								 StringBuilder staticTemplate = new StringBuilder();
								staticTemplate.append("{");

								JSONObject parsedDataFields = (JSONObject) parser.parse(decodedRecord);
								String logGroup="";
								
								for (Object key : parsedDataFields.keySet()) {
						
									String keyStr = key.toString();
									// Values are stringified and escaped, so numbers and nested
									// objects are stored as JSON strings.
									String value = replaceTemplate(new StringBuilder(parsedDataFields.get(keyStr).toString()), 0)
											.toString();

									if(keyStr.equals("logGroup")) {
										logGroup=value;
									}
									if(!keyStr.equals("logEvents")) {
										staticTemplate.append("\"").append(keyStr).append("\":\"").append(value)
										  .append("\",");
									}
								}
								JSONArray logEvents = (JSONArray) parsedDataFields.get("logEvents");
								
								// Each event becomes one document: the static fields, its own
								// fields, then logsequence and log_key.
								for (int j = 0; j < logEvents.size(); j++) {
  									StringBuilder dynamicTemplate = new StringBuilder();
  								  JSONObject logEvent = (JSONObject) logEvents.get(j);
  								  String logtimestamp ="";
  								  String log_key="";
  								  for (Object key : logEvent.keySet()) {
  									  
  									String keyStr = key.toString();
  									if(keyStr.equals("message")) {
  									    // log_key is hashed from the raw message before escaping,
  									    // and stays empty when the event has no message.
  									    log_key=	logKey(logEvent.get(keyStr).toString());
  									}
  									String value = replaceTemplate(new StringBuilder(logEvent.get(keyStr).toString()), 0)
  											.toString();
  									// Epoch milliseconds are renamed to @timestamp and rewritten
  									// as UTC ISO text with millis; a non-numeric value is printed
  									// and kept as is.
  									if(keyStr.equals("timestamp")) {
  										keyStr="@timestamp";
  										try {
  											value=convertEpochToDateTime(Long.parseLong(value));
  										}
  										catch(Exception e) {
  											System.out.println("Exception "+e);
  										}
  										logtimestamp=value;
  									}
  									
  									dynamicTemplate.append("\"").append(keyStr).append("\":\"").append(value)
  									  .append("\",");
  								   
  								  }
  								dynamicTemplate.append("\"").append("logsequence").append("\":\"").append(seqNum.addAndGet(1))
								  .append("\",");
  							      	dynamicTemplate.append("\"").append("log_key").append("\":\"").append(log_key)
										  .append("\",");
								StringBuilder newTemplate = new StringBuilder(staticTemplate.toString());
								newTemplate.append(dynamicTemplate);
								// Every field ends with a comma, so dropping the last character
								// removes the trailing one before the closing brace.
								newTemplate.deleteCharAt(newTemplate.length() - 1);
								newTemplate.append("}");
								
							   	StringBuilder sb = new StringBuilder();
								String nfindex="";
								String nftype="";
								String logdate="";
								  logger.debug("logtimestamp from agent [ "+ logtimestamp +" ]");
								// The event time is normalised to a UTC ISO string; the text
								// before T is the day used in the index name.
								if (logtimestamp != null && !logtimestamp.isEmpty()) {
									
									logtimestamp=getTimestamp(logtimestamp,timezone,finalFormatsList);
									String[] parts= logtimestamp.split("T");
									logdate=parts[0];
								}

								else
								{
									// Without an event time, the current time is formatted with
									// the first pattern in the JVM default zone, then read back as
									// UTC to get the day.
									SimpleDateFormat formatter =new SimpleDateFormat(finalFormatsList.get(0));
									try {
									logtimestamp =formatter.format(date);
									logtimestamp=getTimestamp(logtimestamp,"UTC",finalFormatsList);
									String[] parts= logtimestamp.split("T");
									logdate=parts[0];
									}
									catch (Exception e) {
										System.out.println(e);
									}
									
								}

								
								
								// nfindex starts empty here, so the log group sets the index base
								// whenever one is present: "/aws/lambda/Foo" becomes
								// "_aws_lambda_foo".
								if (nfindex.equals("") || nfindex == null) {
									nfindex = logGroup;
									 nfindex = nfindex.toLowerCase();
									 nfindex = nfindex.replace("/", "_");
								}
								if (nftype.equals("") || nftype == null)
									nftype = "_doc";
								
								// With that log group the index is "aws__aws_lambda_foo-" followed
								// by the day, giving one index per group and day.
								String indexname="aws_"+ nfindex +"-"+ logdate;
								StringBuilder action = new StringBuilder();
								
								// The action line names _index and _type; with the document it
								// forms the two-line pair bulkRequest.add parses.
								action.append("{").append("\"index\": {").append("\"_index\":\"").append(indexname)
										.append("\",").append("\"_type\":\"").append(nftype).append("\" ").append("}")
										.append("}");
								// Both branches append the same pair and differ only in what they
								// log.
								if (logtimestamp != null) {
									logger.info("dynamic parsed data to index:  [ "+indexname+" ]");
									sb.append(action + "\n" + newTemplate + "\n");
								}

								else {
									sb.append(action + "\n" + newTemplate + "\n");
									logger.info("string builder while logtimestamp is null: [ " + sb +" ]");
								}

								
 								// Each pair is parsed into the shared bulkRequest at once, using
 								// the request's content type.
 								bulkRequest.add(new BytesArray(sb.toString()), defaultIndex, defaultType, defaultRouting,
 										defaultFetchSourceContext, defaultPipeline, allowExplicitIndex,
 										request.getXContentType());
								}
							}
							catch(Exception ex) {
								// A failure in one record is collected, and the loop continues
								// with the next record.
								logger.info("Exception while ingesting log",ex);
								failures.add(new RuntimeException("Exception while ingesting log--: ", ex));
							}

 						}

 						}
 						catch(Exception e) {
 					   
 					       e.printStackTrace();
 					   
 					   }

                	 return null;
                 }
                 
                     private String convertEpochToDateTime(Object epochTime) {
                    	         DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    	          String date=Instant.ofEpochMilli(Long.parseLong(epochTime.toString()))
                    	           .atZone(ZoneId.of("UTC"))                          
                    	           .format(formatter); 
								return date;

                     }

             });

			
		} 
		
		// Consumption is counted from what was built, before indexing and regardless of its
		// outcome.
		lfutil.addConsumption(bulkRequest.estimatedSizeInBytes());
		if (!failures.isEmpty()) {
			// the records that were built are indexed, and the answer reports the first failure
			if (bulkRequest.numberOfActions() > 0) {
				client.bulk(bulkRequest).actionGet();
			}
			return channel -> channel.sendResponse(new BytesRestResponse(channel, failures.get(0)));
		}
		// With no failures, the bulk runs asynchronously and its item results become the response.
		return channel -> client.bulk(bulkRequest, new RestStatusToXContentListener(channel));
}
	

	
     /**
      * Escapes text for placement between double quotes in hand-built JSON: a value holding say
      * "hi", a newline and ok comes out with backslash-escaped quotes and a literal backslash-n,
      * tabs become spaces and carriage returns are dropped. Every call shown passes k as 0, so the
      * quote-escaped form is returned.
      */
     public StringBuilder replaceTemplate(StringBuilder s, int k) {
		// backslashes are doubled first, so the escapes added below stay single
		StringBuilder slashReplace = new StringBuilder(Pattern.compile("\\\\").matcher(s).replaceAll("\\\\\\\\"));
		StringBuilder nReplace = new StringBuilder(Pattern.compile("\n").matcher(slashReplace).replaceAll("\\\\n"));
		StringBuilder tReplace = new StringBuilder(Pattern.compile("\t").matcher(nReplace).replaceAll(" "));
		StringBuilder rReplace = new StringBuilder(Pattern.compile("\r").matcher(tReplace).replaceAll(""));
		StringBuilder quoteReplace = new StringBuilder(Pattern.compile("\"").matcher(rReplace).replaceAll("\\\\\""));
		StringBuilder quoteReplace1 = new StringBuilder(Pattern.compile("\\\"").matcher(rReplace).replaceAll("\""));
		if (k == 1)

			return quoteReplace1;

		else
			return quoteReplace;

	}
	
	 

	@Override
	public boolean canTripCircuitBreaker() {
		return false;
	}

	@Override
	public boolean supportsContentStream() {
		return false;
	}


	/**
	 * Converts a time string to UTC ISO text with the first configured pattern that accepts it;
	 * for example, with pattern yyyy-MM-dd HH:mm:ss,SSS and timezone IST, a local 10:00:00,000
	 * becomes 04:30Z.
	 */
	public String getTimestamp(String inputDate, String timezone, List<String> formatsList) {

		logger.info("InputTime[" + inputDate +"] "+ timezone + " ["+ formatsList.toString() +"]=" + formatsList.size());
		String supportedFormat = getSupportedFormat(formatsList, inputDate);
		if (supportedFormat == null) {
			// an event's epoch timestamp arrives in ISO form, already in UTC
			return ZonedDateTime.parse(inputDate).withZoneSameInstant(ZoneOffset.UTC).toString();
		}

		// without nf.parser.timezone, times are taken as UTC
		ZoneId zone = ZoneId.of(timezone == null ? "UTC" : timezone, ZoneId.SHORT_IDS);

		// The pattern is chosen by SimpleDateFormat but applied by DateTimeFormatter, so it must
		// read the same in both; when it does not, parsing throws here.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(supportedFormat);
		LocalDateTime localDateAndTime = LocalDateTime.parse(inputDate, formatter);
		ZonedDateTime zonedDateAndTimeIn = ZonedDateTime.of(localDateAndTime, zone);
		ZonedDateTime sDateInUTC = zonedDateAndTimeIn.withZoneSameInstant(ZoneOffset.UTC);

		return sDateInUTC.toString();
	}

	/**
	 * Returns the first pattern SimpleDateFormat parses the string with, or null when none fits;
	 * parse only needs a matching prefix, so trailing text can be left over.
	 */
	public String getSupportedFormat(List<String> formatStrings, String dateString) {
		for (String formatString : formatStrings) {
			try {
				new SimpleDateFormat(formatString).parse(dateString);
				return formatString;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;

	}
	
	 
		// Decodes the base64 payload and gunzips it into a string.
		private String gunzipBase64(String gzippedString) {
			
		        try {
		            
					byte[] bytes = Base64.getDecoder().decode(gzippedString);

		        	
		            // Reads in 1024-byte chunks until read returns -1.
		            int size = 1024;
		            GZIPInputStream gzip =
					new GZIPInputStream(new ByteArrayInputStream(bytes));
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            byte[] buffer = new byte[size];
		            int len;
		            while ((len = gzip.read(buffer, 0, size)) != -1) {
		                baos.write(buffer, 0, len);
		            }
		 
		            gzip.close();
		            baos.close();
		            // Bytes decode with the platform default charset; any failure while decoding,
		            // unzipping or reading is printed and null is returned.
		            return new String(baos.toByteArray());
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
			return null;
		
	    }
		
		// Builds a key for the message pattern: spaces removed, digits masked, then hashed.
		private String logKey(String message) {
		   			
				if(message!=null) {
				// Example: "took 12 ms" becomes "took**ms", so messages that differ only in digits
				// or spaces share a key.
				message= message.replaceAll(" ","").replaceAll("\\d", "*");
				return sha256(message);
				}
				return null;

   			
   		}
   	 
   	 /**
   	  * Returns SHA-256 as lowercase hex, 64 characters, two per byte.
   	  */
   	 private String sha256(String logkey) {
   	        try{
   	            MessageDigest digest = MessageDigest.getInstance("SHA-256");
   	            byte[] hash = digest.digest(logkey.getBytes(StandardCharsets.UTF_8));
   	            StringBuilder hexString = new StringBuilder();

   	            for (byte b : hash) {
   	                // Masking with 0xff maps a negative byte into 0 to 255 first; a byte of 0x0a
   	                // gives "a" and is padded to "0a".
   	                String hex = Integer.toHexString(0xff & b);
   	                if (hex.length() == 1) hexString.append('0');
   	                hexString.append(hex);
   	            }

   	            return hexString.toString();
   	        } catch(Exception e) {
   	            throw new RuntimeException(e);
   	        }
   	    }
   	 
   	/**
   	 * Keeps only the first exception: once the flag is 1, later calls change nothing until someone
   	 * resets it.
   	 */
   	public void expSet(Exception e) {
		if(erOb.getErFlag() == 0) {
			erOb.setSaveExc(e);
			erOb.setErFlag(1);

		}
	}



}
