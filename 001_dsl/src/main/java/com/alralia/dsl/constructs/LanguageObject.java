/*
 * Builds the script-visible language object, whose map holds built-in functions, each an anonymous
 * Method registered by init under its name. The functions share instance state. rex stores named
 * regex captures in tagmap, which group reads, so group only finds a value after rex has run on
 * the same instance. json stores flattened keys and values in dateMap, which parseDate uses to
 * turn a field name into its date text. Errors go into erOb through expSet, which keeps only the
 * first.
 */
package com.alralia.dsl.constructs;

import com.github.wnameless.json.flattener.JsonFlattener;
import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.MarkupParserExecutionVisitor;
import com.alralia.dsl.execute.Scope;
import com.alralia.dsl.execute.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LanguageObject extends Object {

    /**
     * Shared across all instances: the prefix of the text that rex last kept while shortening the
     * message.
     */
    public static String parsedMessage = null;
	/**
	 * Static running total of named groups found by rex calls, reset to 0 whenever an instance is
	 * built.
	 */
	public static int count = 0;
    private final static Logger logger = LogManager.getLogger(LanguageObject.class);
    /**
     * Named-group captures from successful rex matches, read by group. Entries persist across
     * calls and are overwritten by name.
     */
    private HashMap<String, String> tagmap = new HashMap<>(); 
    /**
     * Flattened JSON keys mapped to their value text, filled by json and read by parseDate.
     */
    private HashMap<String, String> dateMap = new HashMap<>(); 
    /**
     * Error holder shared with the caller. Its payload text goes into error messages.
     */
    ExceptionErrorUI erOb;
    
	public LanguageObject(ExceptionErrorUI erOb) {
        super();
        this.erOb=erOb;
        init();
    }

    private void init() {
        addRex(); 
        addPrint();
        addParseDate();
        addJson();
        addKv();
        addGroup();
    }

    private void addKv() {
        String[] params = {"text"};
        // kvmap and json are created once per instance and emptied by every call, so each result
        // holds only the pairs of its own text.
        HashMap<String, String> kvmap = new HashMap<>(); 
    	JSONObject json= new JSONObject();
        Method m = new Method(Arrays.asList(params), null) {
            @Override
            public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
                // Only "text" is declared, so the loop runs once. A missing argument is logged and
                // recorded through expSet rather than thrown here.
                Scope scope = new Scope();
                for (int i = 0 ; i < this.params.size() ; i++) {

                	try{
                		scope.setField(this.params.get(i), params.get(i));
                	}
                	catch(Exception ex){
                		logger.debug("optional input parameter is missing ["+ex+" ]");
                		ex.printStackTrace();
  					  RuntimeException e = new RuntimeException("optional input parameter is missing for log--: " + erOb.getPayload());
  					  e.initCause(ex);
  					  expSet(e);
                	}
                }
                
                kvmap.clear();
                json.clear();
                String s= (String) params.get(0).getValue();
                String matching = "=";
                String sep = ",";
                // The value separator and field separator are the optional second and third
                // arguments, defaulting to "=" and ",".
                try {
					matching = (String) params.get(1).getValue();
				} catch (Exception ex) {
					logger.debug("value sep is missing ["+ex+" ]");
				}
				try {
					sep = (String) params.get(2).getValue();
				} catch (Exception ex) {
					logger.debug("field sep is missing ["+ex+" ]");
				}
				// Example: "a=1,b=2" splits on "=" into three parts, so len is 2 pairs. Both
				// separators are quoted, so they are taken literally in the regex and its classes.
				matching = Pattern.quote(matching);
				sep = Pattern.quote(sep);
				int len = s.split(matching).length-1;
				// Text with no value separator yields an empty array.
				if (len < 1) return new Value<>(Type.ARRAY, Util.toValueArray(new String[] {}));
				String template="";
				// For "a=1,b=2" with the defaults the loop runs twice. The trim below then cuts 8
				// characters, the 5-character quoted comma plus \s*, so the pattern ends after the
				// second value group.
				for(int i=1;i<=len;i++){
				// Per pair this builds ([^\Q=\E]+)\Q=\E([^\Q,\E]+)\Q,\E\s* for the defaults.
				template = template+"([^"+matching+"]+)"+matching+"([^"+sep+"]+)"+sep+"\\s*";
				}
				// drop the trailing separator and "\\s*" of the last pair
				template = template.substring(0,template.length()-sep.length()-3);
				logger.debug("template in kv [ "+template+" ]");
                Pattern p = Pattern.compile(template);
                Matcher m = p.matcher((String) scope.getField("text").getValue());
                String[] matches = new String[1];
                
                // Only the first match is used. Groups come in key/value pairs, so odd indexes are
                // keys; "a=1,b=2" puts a→1 and b→2 in kvmap.
                if (m.find()) {
                	for(int i=1;i<=m.groupCount();i=i+2)
                		kvmap.put(m.group(i), m.group(i+1)); 
                    json.putAll(kvmap);
   				 	// The map's JSON text has its outer braces removed, so the single result
   				 	// element reads like "a":"1","b":"2", in map order.
   				 	matches[0]=(json.toString());
	               	matches[0]=matches[0].substring(1, matches[0].length()-1);
					logger.debug("inside [kv plugin] matches[0]"+matches[0]);
                    return new Value<>(Type.ARRAY, Util.toValueArray(matches));
				} else {
                return new Value<>(Type.ARRAY, Util.toValueArray(new String[] {}));
				}
               
            }
        };
        map.put("kv", new Value<>(Type.METHOD, m));
    }
    private void addJson() {
        String[] params = {"text"};
        Method m = new Method(Arrays.asList(params), null) {
            @Override
            public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
                Scope scope = new Scope();
                for (int i = 0 ; i < this.params.size() ; i++) {
                    // Unlike kv and group, a missing argument here throws out of call.
                    scope.setField(this.params.get(i), params.get(i));
                }
                String[] resultjson = new String[1];
                String s= (String) params.get(0).getValue();
                // Flattens nested JSON into single-level keys. The result element is that
                // flattened object without its outer braces.
                String flattenedJson = JsonFlattener.flatten(s);
					resultjson[0]=flattenedJson.substring(1,flattenedJson.length()-1);
					JSONParser jsonParser = new JSONParser();
					JSONObject jsonObject = (JSONObject) jsonParser.parse(flattenedJson);
					// Every flattened key and its value text go into dateMap and stay there across
					// calls, so parseDate can later name a field by key.
					for (java.lang.Object key : jsonObject.keySet()) {
					    String st = (String) key;
						String st2=jsonObject.get(st).toString();
					    dateMap.put(st,st2);
					}
					logger.debug("parsed data inside  json plugin [ "+resultjson[0]+" ]");
                return new Value<>(Type.ARRAY, Util.toValueArray(resultjson));
            }
        };
        map.put("json", new Value<>(Type.METHOD, m));
    }
    private void addGroup() {
        String[] params = {"key"};
        Method m = new Method(Arrays.asList(params), null) {
            @Override
            public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
                Scope scope = new Scope();
                for (int i = 0 ; i < this.params.size() ; i++) {

                	try{
                		scope.setField(this.params.get(i), params.get(i));
                	}
                	catch(Exception ex){
                		logger.debug("input parameter is missing ["+ex+" ]");
                		ex.printStackTrace();
  					  RuntimeException e = new RuntimeException("input parameter is missing for log--: " + erOb.getPayload());
  					  e.initCause(ex);
  					  expSet(e);
                	}
                }
                
				String[] value = new String[1];
				String key = (String) params.get(0).getValue();
				// tagmap.get returns null for a name that no rex call captured, and that null is
				// what gets wrapped.
				value[0] = tagmap.get(key);
				logger.debug("assigned value for key "+key+" [ "+value[0]+" ]");
                return new Value<>(Type.ARRAY, Util.toValueArray(value));
            }
        };
        map.put("group", new Value<>(Type.METHOD, m));
    }

    private void addRex() {
    	// Runs once per constructor, so each new instance resets the shared static count and
    	// parsedMessage.
    	count=0;
    	parsedMessage=null;
        String[] params = {"text", "regex"};
        Method m = new Method(Arrays.asList(params), null) {
            @Override
            public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
                Scope scope = new Scope();
                for (int i = 0 ; i < this.params.size() ; i++) {
                    scope.setField(this.params.get(i), params.get(i));
                }
			  // Names of the named groups in the regex, in order of appearance.
			  List<String> captag = new ArrayList<>();
              
              
              try{

				// Collects the name of each named group (?<name>...) from the regex, so captured
				// named groups can be stored in tagmap after the match.
				Pattern pattern = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>",Pattern.DOTALL);
				Matcher tagmatcher = pattern.matcher((String) scope.getField("regex").getValue());
          		while (tagmatcher.find()) {
					captag.add(tagmatcher.group(1));
					count++;
					
				}
              }
               catch (Exception ex) {
              		ex.printStackTrace();
              		logger.debug(ex);
                    RuntimeException e = new RuntimeException("Exception occured for log--: " + erOb.getPayload());
                    e.initCause(ex);
                    expSet(e);
			} 

			
			// The regex argument is compiled again here. An invalid pattern throws out of call.
			Pattern p = Pattern.compile((String) scope.getField("regex").getValue());
			Matcher m = p.matcher((String) scope.getField("text").getValue());
				 String message= (String) scope.getField("text").getValue();
                 Matcher matcher = p.matcher((String) scope.getField("text").getValue());
                
                 // shorten the message until the regex matches it or could match with more input
                 for (int l = message.length();(l > 0);l--){
                    Matcher region =matcher.region(0, l);
                    parsedMessage=message.substring(0, l);
                    // hitEnd means matching reached the region's end. For regex abc and text abx,
                    // length 3 fails before the end, but length 2 fails at the end, so
                    // parsedMessage becomes "ab". Empty text skips the loop and keeps the earlier
                    // parsedMessage.
                    if (region.matches() || region.hitEnd()){
                         break;
                    }
                  }
	            // m is a separate matcher over the full text, so the region search above does not
	            // affect it. find takes the first match anywhere.
	            if (m.find()) {
					// Holds every group in order, with null for groups that took no part in the
					// match.
					String[] matches = new String[m.groupCount()];
					for (int i = 1 ; i <= m.groupCount() ; i++) {
	                    matches[i-1] = m.group(i);
	                 }
					// Each named group is stored under its name, replacing an earlier capture with
					// the same name.
					for(String tag : captag){
					 tagmap.put(tag, m.group(tag));
					} 
					logger.debug("tagmap contains [ "+tagmap+" ]");              
                    return new Value<>(Type.ARRAY, Util.toValueArray(matches));
				} else {
				return new Value<>(Type.ARRAY, Util.toValueArray(new String[] {}));
				}
            }
        };

        map.put("rex", new Value<>(Type.METHOD, m));
    }

    private void addPrint() {
        String[] params = {"text", "regex"};
        Method m = new Method(Arrays.asList(params), null) {
            @Override
            public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
                // Prints each argument on its own line to standard output and returns Value.NULL.
                // The declared parameter names play no part.
                params.forEach(param -> System.out.println(param.toStringValue()));
                return Value.NULL;
            }
        };
        map.put("print", new Value<>(Type.METHOD, m));
    }

    private void addParseDate() {
        String[] params = {"text"};
        Method m = new Method(Arrays.asList(params), null) {
            @Override
            public Value<DateObject> call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                try{
                    String val = (String) params.get(0).getValue();
				// Only the branch with formats consults dateMap. There, a non-empty value found
				// under the first argument, as stored by json, is parsed instead of the argument
				// itself. A single argument is always parsed as given.
				String fieldValue=dateMap.get(val);
                	if (params.size() > 1){
						if(fieldValue!=null&&!fieldValue.isEmpty()){
							// Arguments after the first are the formats, tried in order by
							// DateObject. For example, parseDate("ts", "yyyy-MM-dd") parses
							// dateMap's ts text if present.
							return new Value<>(Type.OBJECT, new DateObject(fieldValue,erOb, params.stream().map(v -> v.getValue())
                            .collect(Collectors.toList()).subList(1, params.size()).toArray(new String[0])));
						}
				return new Value<>(Type.OBJECT, new DateObject(val, erOb, params.stream().map(v -> v.getValue())
                        .collect(Collectors.toList()).subList(1, params.size()).toArray(new String[0])));
	   				}
                    
                    else {
                        // A null format array selects Date(String) parsing.
                        return new Value<>(Type.OBJECT, new DateObject(val, erOb, (String[]) null));
                    }
                } catch (ClassCastException e) {
                  // A numeric first argument raises ClassCastException above and is taken as
                  // epoch milliseconds; any other argument is an error.
                  if (!(params.get(0).getValue() instanceof Number)) {
                  logger.error("Exception :", e);
                  RuntimeException ex = new RuntimeException("Exception for log--: " + erOb.getPayload());
                  ex.initCause(e);
                  expSet(ex);
                  }
                    // For a Number such as 1000, this builds the date 1000 ms after the epoch.
                    return new Value<>(Type.OBJECT, new DateObject(((Number) params.get(0).getValue()).longValue()));
                }
            }
        };
        map.put("parseDate", new Value<>(Type.METHOD, m));
    }

    /**
     * Keeps only the first exception: once erFlag is 1, later ones are dropped.
     */
    public void expSet(Exception e) {
        if (erOb.getErFlag() == 0) {
            erOb.setSaveExc(e);
            erOb.setErFlag(1);
        }
    }
}
