/*
 * Built-in DSL library: rex, print, parseDate, json, kv and group are each an anonymous Method
 * subclass, stored under its DSL name as a METHOD Value, whose call runs Java code instead of a
 * parsed block. Most return an ARRAY Value of strings, empty when nothing matched. rex and group
 * share tagmap, so group reads named captures from an earlier rex call on the same instance, and
 * kv reuses one map and JSON object across its calls.
 */
package com.tortanix.dsl.constructs;

import com.github.wnameless.json.flattener.JsonFlattener;
import com.tortanix.dsl.MarkupParserExecutionVisitor;
import com.tortanix.dsl.execute.Scope;
import com.tortanix.dsl.execute.Util;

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

public class LanguageObject extends Object{
    private final Logger logger = LogManager.getLogger(LanguageObject.class);

    /**
     * Maps a named-group name to its captured text; rex fills it and group reads it, and entries
     * persist across calls until overwritten.
     */
    private HashMap<String,String> tagmap =  new HashMap<>();

    public LanguageObject() {
        super();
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

    /**
     * kv(text, valsep, fieldsep) parses key/value pairs from the first match, with separators
     * defaulting to "=" and ","; it returns a one-element array holding the pairs as JSON without
     * the outer braces, or an empty array.
     */
    private void addKv() {
        String[] params = {"text"};

        // kvmap and json are created once per LanguageObject and emptied by every kv call, so a
        // result holds only the keys of its own line.
        HashMap<String,String> kvmap =  new HashMap<>();
        JSONObject json = new JSONObject();

        Method m = new Method(Arrays.asList(params), null){
            public Value call(final MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                Scope scope = new Scope();
                // Only "text" is declared, so the scope holds just the first argument; the
                // separators are read from params directly.
                for (int i = 0; i < this.params.size(); i++) {
                    try {
                        scope.setField(this.params.get(i), params.get(i));
                    } catch (Exception ex) {
                        logger.debug("optional input parameter is missing [" + ex + " ]");
                    }
                }
                kvmap.clear();
                json.clear();
                String line = (String) (params.get(0)).getValue();

                // Defaults are kept when the argument is absent: reading a missing index throws
                // and the catch leaves them unchanged.
                String valsep = "=";
                String fieldsep = ",";

                try { // this parameter is optional
                    valsep = (String) (params.get(1)).getValue();
                } catch (Exception ex) {
                    logger.debug("value sep is missing [" + ex + " ]");
                }

                try { // this parameter is optional
                    fieldsep = (String) (params.get(2)).getValue();
                } catch (Exception ex) {
                    logger.debug("field sep is missing [" + ex + " ]");
                }

                // The pair count is taken from the value separators. For example, "a=1,b=2" splits
                // into 3 parts, giving 2 pairs. A line with no separator has no pairs. Both
                // separators are quoted, so they are taken literally in the regex and its classes.
                valsep = Pattern.quote(valsep);
                fieldsep = Pattern.quote(fieldsep);
                int len = line.split(valsep).length - 1;
                // E.g. "abc" splits into one part, so len is 0.
                if (len < 1) return new Value(Type.ARRAY, Util.toValueArray(new String[0]));
                String template = "";
                for (int i = 1; i <= len; i++) {
                    template += "([^" + valsep + "]+)" + valsep + "([^" + fieldsep + "]+)" + fieldsep + "\\s*";
                }
                // The trailing characters are the quoted field separator plus "\s*".
                template = template.substring(0, template.length() - fieldsep.length() - 3); // get rid of last occurence of ',\s*'

                logger.debug("template in kv [ " + template + " ]");

                Pattern p = Pattern.compile(template);
                Matcher m = p.matcher((String) scope.getField("text").getValue());
                //TODO consider all matches
                String[] matches = new String[1];
                if (m.find()) {
                    // Groups come in key/value pairs, so i moves twice per pass: for "a=1,b=2" the
                    // four groups give a to 1 and b to 2. A repeated key keeps its later value.
                    for (int i = 1; i <= m.groupCount(); i++) {
                        kvmap.put(m.group(i), m.group(++i));
                    }

                    json.putAll(kvmap);

                    // E.g. {"a":"1","b":"2"} becomes "a":"1","b":"2"; key order follows the map,
                    // not the line.
                    matches[0]= json.toString();
                    //removing enclosing braces from json string.
                    matches[0] = matches[0].substring(1,matches[0].length()-1);

                    logger.debug("inside [kv plugin] matches[0]" + matches[0]);
                    return new Value(Type.ARRAY, Util.toValueArray(matches));
                } else {
                    return new Value(Type.ARRAY, Util.toValueArray(new String[0]));
                }
            }
        };
        map.put("kv",new Value(Type.METHOD, m));

    }

    /**
     * json(text) flattens the JSON text with JsonFlattener, so nested keys become single-level
     * paths, strips the outer braces and returns the result as a one-element array.
     */
    private void addJson() {

        String params[] = {"text"};
        Method m = new Method(Arrays.asList(params), null){
            public Value call(final MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                Scope scope = new Scope();
                for (int i = 0; i < this.params.size(); i++) {
                    // Every declared argument is required here; a missing "text" throws.
                    scope.setField(this.params.get(i), params.get(i));
                }
                String[] resultjson= new String[1];

                String line = (String) (params.get(0)).getValue();
                String flattenedJson = JsonFlattener.flatten(line);
                //removing enclosing braces from json string.
                resultjson[0] = flattenedJson.substring(1,flattenedJson.length()-1);

                logger.debug("parsed data inside  json plugin [ " + resultjson[0] + " ]" );

                return new Value(Type.ARRAY, Util.toValueArray(resultjson));
            }
        };
        map.put("json", new Value(Type.METHOD, m));
    }
    /**
     * group(key) returns a one-element array with the text rex last captured for that named group,
     * or null when none was captured.
     */
    private void addGroup() {
         String[] params = {"key"};
        Method m = new Method(Arrays.asList(params), null) {
            public Value call(final MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {

                Scope scope = new Scope();
                for (int i = 0; i < this.params.size(); i++) {
                    try {
                        scope.setField(this.params.get(i), params.get(i));
                    } catch (Exception ex) {
                        logger.debug("input parameter is missing [" + ex + " ]");
                    }
                }

                String[] value = new String[1];
                String key = (String)(params.get(0)).getValue();

                value[0] = tagmap.get(key);


                logger.debug("assigned value for key " +key +" [ " + value[0]+ " ]");
                return new Value(Type.ARRAY, Util.toValueArray(value));
            }


        };
        map.put("group",new Value(Type.METHOD,m));
    }

    /**
     * rex(text, regex) uses only the first match and returns every capture group in order, with
     * null for groups that did not take part, or an empty array when nothing matches; named
     * captures also go into tagmap.
     */
    private void addRex() {
        String[] params = {"text", "regex"};

        Method m = new Method(Arrays.asList(params), null){
            public Value call(final MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {

                Scope scope = new Scope();
                for (int i = 0; i < this.params.size(); i++) {
                    scope.setField(this.params.get(i), params.get(i));
                }
                //store the capture group name of regex in a list
                List<String> captag = new ArrayList<String>();

                 //process named capture group
                try{
                    // Collects the names of named groups in the regex, so "(?<year>\d+)" yields
                    // "year". These names are looked up as named groups after a match.
                    Pattern pattern = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>",Pattern.DOTALL);
                    Matcher tagmatcher = pattern.matcher((String) scope.getField("regex").getValue());

                    while(tagmatcher.find()){
                        captag.add(tagmatcher.group(1));
                    }
                }catch (Exception ex){
                    logger.debug(ex);
                }
                //TODO consider all matches
                Pattern p = Pattern.compile((String) scope.getField("regex").getValue());
                Matcher m = p.matcher((String) scope.getField("text").getValue());
                if (m.find()) {
                    // Group 0, the whole match, is left out, so group i lands in slot i - 1.
                    String[] matches = new String[m.groupCount()];
                    for (int i = 1; i <= m.groupCount(); i++) {
                        matches[i - 1] = m.group(i);
                    }
                    // Only overwrites names; a failed match or an absent name leaves earlier
                    // entries in place.
                    for (String tag : captag) {
                        tagmap.put(tag, m.group(tag));
                    }
                    logger.debug("tagmap contains [ "+ tagmap+" ]");

                    return new Value(Type.ARRAY, Util.toValueArray(matches));
                } else {
                    return new Value(Type.ARRAY, Util.toValueArray(new String[0]));
                }
            }
        };
         map.put("rex", new Value(Type.METHOD, m));
    }

    /**
     * print writes each argument, whatever their number, on its own line to standard output and
     * returns Value.NULL; the declared names are not used.
     */
    private void addPrint() {
        String[] params = {"text","regex"};

        Method m = new Method(Arrays.asList(params), null){
            public Value call(final MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                params.forEach(param->System.out.println(param.toStringValue()));

                return Value.NULL;
            }
        };
        map.put("print", new Value(Type.METHOD, m));
    }

    /**
     * parseDate(text, formats...) returns an OBJECT Value holding a DateObject.
     */
    private void addParseDate(){
        String[] params={"text"};

        Method m =  new Method(Arrays.asList(params),null){
            public Value<DateObject> call(final MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {

                try{
                    // Arguments after the first are date formats, tried in order by DateObject.
                    if(params.size()>1) {
                        return new Value(Type.OBJECT, new DateObject(
                                (String) params.get(0).getValue(),
                                params
                                        .stream()
                                        .map(v->v.getValue())
                                        .collect(Collectors.toList())
                                        .subList(1, params.size())
                                        .toArray(new String[0])));
                    }
                    // With one argument, null is passed as the format array, selecting the legacy
                    // Date(String) parsing.
                    return new Value(Type.OBJECT, new DateObject(
                            (String) params.get(0).getValue(),null));
                }catch (ClassCastException e){
                    logger.error("Exception :" , e);
                    return new Value(Type.OBJECT, new DateObject(((Double) params.get(0).getValue()).longValue()));
                }
            }
        };

        map.put("parseDate", new Value(Type.METHOD, m));

    }
}
