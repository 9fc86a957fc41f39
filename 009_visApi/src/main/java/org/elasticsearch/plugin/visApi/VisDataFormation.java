/*
 * Turns an Elasticsearch multi-search response into one JSON text for a chart. designVisualization
 * parses the first response, walks its nested bucket aggregations, and records one value per
 * metric for each leaf bucket into dataMap under the key "metric@bucketPath". doLoopedProcess
 * descends one aggregation level per call, naming the next level by the next integer id, and hands
 * leaf buckets to fetchActualVisData. createResponse then turns every series into an entry with
 * max, min, average, deviation and last sample from ComputeMathsFunctions. dataMap is instance
 * state rebuilt by each designVisualization call, so the private helpers depend on that call
 * having created it, and overlapping calls on one instance share it.
 */
package org.elasticsearch.plugin.visApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VisDataFormation  {

    private final Logger logger = LogManager.getLogger(VisDataFormation.class);
    Map<String, List<Double>> dataMap;

    /**
     * bucketMap maps bucket field names to aggregation ids, with its first entry treated as
     * outermost and its ids consecutive, since inner levels are found by adding one. metricMap
     * maps metric names to aggregation ids. gte and lte only serve as the Countrate divisor.
     * bucketMap must not be empty, because its first entry is read with get().
     */
    public String designVisualization(
                                       String msearchResponse, Map<String, Integer> metricMap,
                                       Map<String, Integer> bucketMap, long gte, long lte) {


        //---------------------------------------------------
        // Calculating the match counter from bucket Counter
        //---------------------------------------------------

        int matchCounter = bucketMap.values().stream().findFirst().get() + bucketMap.size();

        // Builds quoted, comma-joined bucket names for the metaData array; for example, keys
        // @timestamp and host give "@timestamp","host".
        String bucketList = bucketMap
                .keySet()
                .stream()
                .map(s ->  new StringBuilder().append("\"").append(s).append("\"").toString())
                .collect(Collectors.joining(","));


        logger.debug("bucketList : " + bucketList);
        String firstBucket = bucketMap.keySet().stream().findFirst().get();
        // This is the last key in iteration order; fetchActualVisData compares it with @timestamp
        // to choose the series name.
        String lastBucket = bucketMap.keySet().stream().reduce((prev, next) -> next).orElse(null);

        logger.debug("First Bucket : " + firstBucket + "Last Bucket : "+ lastBucket);

        // Parsing the msearch response JSON
        JSONParser parser = new JSONParser();
        Object parsedObject = null;

        try {
            logger.debug("[VisHandler api] msearchResponse being parsed is: {}",msearchResponse);
            parsedObject = parser.parse(msearchResponse);
        } catch (ParseException e) {
            logger.debug("[VisHandler api] msearchResponse : Invalid Json format...{}", e.getMessage());
        }

        // After a parse failure parsedObject is still null, so the lookup below throws a
        // NullPointerException, which the outer catch turns into a response with no series.
        JSONObject jsonObject = (JSONObject) parsedObject;
        JSONArray jsonArray = null;

        boolean timeStampFlag = false;
        Object[] arrtimeStamp = new Object[0];
        try {

            // Follows the path responses[0].aggregations.<first bucket id>.buckets, since the
            // outermost bucket aggregation is named by the first id in bucketMap.
            jsonArray = (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) ((JSONArray)
                    jsonObject.get("responses")).get(0)).get("aggregations")).get(bucketMap.values().stream()
                    .findFirst().get().toString())).get("buckets");

            // An @timestamp bucket at any level switches to fixed-length series with one slot per
            // outer bucket, and every outer key is recorded in arrtimeStamp.
            if (bucketMap.containsKey("@timestamp")) {
                timeStampFlag = true;
                arrtimeStamp = new Object[jsonArray.size()];
            }

            int bucketValue = bucketMap.values().stream().findFirst().get();


            logger.debug("Most Outer Bucket Size: " +  jsonArray.size());
        //-------------------------------------------------------------------------------
        // MAP<KEY, ARRLIST<VALUE>>
        // DataMap to hold parsed metric data.
        //-------------------------------------------------------------------------------
        dataMap = new HashMap<>();
            
            
        // Contains: matchCounter, gte, lte, firstBucket, lastBucket, timeStampFlag, jsonSize
        Map<Object,Object> parameterMap=new HashMap<Object, Object>();
            // matchCounter is the first bucket id plus the bucket count, and doLoopedProcess
            // treats the level whose id equals matchCounter minus 2 as the last one before the
            // leaves. For example, ids 2, 3, 4 give matchCounter 5, so level 3 reads the buckets
            // of aggregation 4 as leaves.
            parameterMap.put("matchCounter", matchCounter);
            parameterMap.put("gte", gte);
            parameterMap.put("lte", lte);
            parameterMap.put("firstBucket", firstBucket);
            parameterMap.put("lastBucket", lastBucket);
            parameterMap.put("timeStampFlag", timeStampFlag);
            // Every timestamp series is created with this length.
            parameterMap.put("jsonSize", jsonArray.size());       
              
        

        //-------------------------------------------------------------------------------
        // Parses the JSON for metric data based on metric count in query.
        //-------------------------------------------------------------------------------
            for (int i = 0; i < jsonArray.size(); i++) {


            JSONObject objects = (JSONObject) jsonArray.get(i);
            Object key = objects.get("key");

            if (timeStampFlag) {arrtimeStamp[i] = key;}


                if (bucketMap.size() > 1) {

                   // When @timestamp is outermost, its key is left out of the series name, because
                   // the outer index already places the value; any other outer key starts the
                   // name.
                   if (firstBucket.equals("@timestamp"))
                    {
                        doLoopedProcess(objects, bucketValue, "", i, parameterMap, bucketMap, metricMap);
                    }
                else
                    {
                        doLoopedProcess(objects, bucketValue, key.toString(), i,parameterMap, bucketMap, metricMap);

                    }
                }

            else {

                // With a single bucket level, the outer bucket is itself the leaf.
                fetchActualVisData(objects, "", i,  metricMap, parameterMap);
            }

        }    // parsing data ends here.
        } catch (NullPointerException ex) {
            // Reached for an unparsed response, a missing path or a null bucket list; dataMap may
            // then still be null and arrtimeStamp empty.
            logger.debug("[VisHandler api] msearchResponse : NO msearchResponse...{}", ex.getMessage());
        }

        //------------------------------------------
        //  Upper JSON object of Visualization
        //------------------------------------------
        StringBuilder visResponseData = new StringBuilder("[ {\"visualizationName\": \"nf_unified_chart\", " +
                                                          "\"metaData\": " + "[" + bucketList + "]" + ", \"graphID\": 50001, \"groupID\": 50002, " );

        // Lists the outer keys collected above, or [] when none were collected.
        visResponseData.append("\"arrTimeStamp\": " + Arrays.toString(arrtimeStamp) +
                               ", \"visualizationData\": [ ");


        //------------------------------------------------------------------------------------------
        //  Inner JSON object of Visualization; falls back to no data when the response had none.
        //------------------------------------------------------------------------------------------

        String visdataBuilder = createResponse(dataMap == null ? new HashMap<>() : dataMap,
                jsonArray == null ? 0 : jsonArray.size(), metricMap);

        // avoiding index out of bound in case of no data
        if (visdataBuilder.length() > 1) {
            // Every entry from createResponse ends with a comma, so dropping the last character
            // leaves a valid list; an empty builder appends nothing.
            visResponseData.append(visdataBuilder.substring(0, visdataBuilder.length() - 1));
        }

        //---------------------------------------------
        // Closing the JSON object of Visualization.
        //---------------------------------------------
        return visResponseData  + " ] } ]";

    }

    /**
     * The outer bucket index is the slot in timestamp series.
     */
    private void fetchActualVisData(JSONObject objects, String concatKeys, int bucketIndex,
                                    Map<String, Integer> metricMap,  Map<Object, Object> parameterMap) {

        JSONObject jsonObject;
        logger.debug("Objects in fetchActualVisData :" + objects);

        String lastBucket=(String)parameterMap.get("lastBucket");

        try {

            // When the last bucket is @timestamp, the path is kept as given, or becomes "_all" if
            // empty. Otherwise this bucket's key is used alone when the path is empty, or appended
            // with ">". For example, path "" with key web1 gives "web1", and path ">web1" with key
            // /a gives ">web1>/a".
            concatKeys = (concatKeys.length() < 1 && lastBucket.equals("@timestamp")) ? "_all"
                    : (lastBucket.equals("@timestamp")) ? concatKeys
                    : (concatKeys.length() < 1) ? objects.get("key").toString()
                    : concatKeys + ">" + objects.get("key");

            logger.debug("final Key :" + concatKeys);

            for (String key : metricMap.keySet()) {
                logger.debug("metric Key :" + key);
                double arrData;
                jsonObject = null;
                if ((boolean)parameterMap.get("timeStampFlag")) {

                    // count takes doc_count, and Countrate divides doc_count by lte minus gte (120
                    // over 0 to 60000 gives 0.002). UniqueCount reads the long "value" of the
                    // aggregation named by the metric id, and other metrics go through
                    // metricValue. A missing aggregation throws NullPointerException; because the
                    // catch sits outside the metric loop, this bucket's remaining metrics are then
                    // skipped.
                    arrData = (key.equals("count")) ? (long) objects.get("doc_count") :
                            (key.equals("Countrate")) ?
                                    ((long) objects.get("doc_count")) / ((((long)parameterMap.get("lte")) - ((long)parameterMap.get("gte"))) * 1.0) :
                                    (key.equals("UniqueCount")) ? ((long)(jsonObject = (JSONObject) objects.get(String.valueOf(metricMap.get(key)))).get("value")) :
                                            (double) metricValue(jsonObject = (JSONObject) objects.get(String.valueOf(metricMap.get(key))));

                    String dataMapKey = key + "@" + concatKeys;
                    // The first leaf for a key creates jsonSize marker slots, so outer buckets
                    // without a matching leaf keep the missing-sample marker rather than 0, and
                    // the statistics leave the marker out.
                    if (!dataMap.containsKey(dataMapKey)) {
                        //avoiding default 0 figuring in case of null record inside epos
                        Double[] markers = new Double[(int)parameterMap.get("jsonSize")];
                        Arrays.fill(markers, -1.23456789E8);
                        List<Double> list = new ArrayList<>();
                        Collections.addAll(list, markers);

                        dataMap.put(dataMapKey, list);
                    }
                    // bucketIndex is the outer index, so it stays below jsonSize; a later leaf
                    // with the same key and index overwrites the earlier value.
                    dataMap.get(dataMapKey).set(bucketIndex, arrData);
                } else {



                    arrData = (key.equals("count")) ? (long) objects.get("doc_count") :
                            (key.equals("Countrate")) ?
                                    ((long) objects.get("doc_count")) / ((((long)parameterMap.get("lte")) - ((long)parameterMap.get("gte"))) * 1.0)  :
                                    (key.equals("UniqueCount")) ? ((long) (jsonObject = (JSONObject) objects.get(String.valueOf(metricMap.get(key)))).get("value")) :
                                            (double) metricValue(jsonObject = (JSONObject) objects.get(String.valueOf(metricMap.get(key))));

                    String dataMapKey = key + "@" + concatKeys;
                    // Without timestamps each series holds one value, and a repeated key replaces
                    // the earlier list.
                    List<Double> list = new ArrayList<>(Arrays.asList(arrData));
                    dataMap.put(dataMapKey, list);
                }
            }
        } catch (NullPointerException ex) {
            logger.error("[VisHandler api] No 'value' field inside Bucket ...{}", ex.getMessage());
        } catch (Exception ex) {
            logger.error("[VisHandler api] Exception in fetchActualVisData() ...{}", ex.getMessage());
        }
    }

    private void doLoopedProcess(JSONObject objects, int bucketCounter, String concatKeys,
                                 int bucketIndex, Map<Object, Object> parameterMap, Map<String, Integer> bucketMap,
                                 Map<String, Integer> metricMap) {

        logger.debug("doLoopedProcess: Outer bucketCounter:" + bucketCounter + " Outer concatKeys :" + concatKeys);

        // Stops when the id is not one of the bucket ids.
        if (!bucketMap.containsValue(bucketCounter)) {
            return;
        }

        // At the next-to-last level the child aggregation holds the leaf buckets, so each one goes
        // straight to fetchActualVisData with the path unchanged.
        if (bucketCounter == (int)parameterMap.get("matchCounter") - 2) {

            // The pre-increment names the child aggregation by the next id.
            JSONArray checkBucket = (JSONArray) ((JSONObject) objects.get(String.valueOf(++bucketCounter))).get("buckets");

            if (checkBucket.size() != 0) {
                for (int k = 0; k < checkBucket.size(); k++) {

                    fetchActualVisData((JSONObject) checkBucket.get(k), concatKeys, bucketIndex,
                            metricMap, parameterMap);
                }
            }


        } else {

            try {

                // Descends one level: each child bucket's key is appended to the path with ">",
                // and recursion continues with the child's id.
                JSONArray checkBucket = (JSONArray) ((JSONObject) objects.get(String.valueOf(++bucketCounter))).get("buckets");

                if (checkBucket.size() != 0) {
                    for (int j = 0; j < checkBucket.size(); j++) {

                        logger.debug("checkBucket :" + checkBucket);
                        JSONObject innerobject = (JSONObject) checkBucket.get(j);
                        String innerKey = concatKeys + ">" + innerobject.get("key");

                        doLoopedProcess(innerobject, bucketCounter, innerKey, bucketIndex,
                                parameterMap, bucketMap, metricMap);
                    }
                }
            } catch (Exception e) {
                // A broken or missing child aggregation skips only this subtree.
                logger.error("[VisHandler api] msearchResponse : inner Invalid Json format...{}", e.getMessage());

            }
        }
    }

    /**
     * Builds comma-terminated JSON objects, one per series, in the map's iteration order; length
     * is never read.
     */
    public String createResponse(Map<String, List<Double>> dataMap, int length,
                                 Map<String, Integer> metricMap) {

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Double>> entry : dataMap.entrySet()) {
            logger.info("Data Map: " + entry.getKey() + " : " + entry.getValue());

            String key = entry.getKey();
            Double[] dataArray = entry.getValue().toArray(new Double[0]);
            double[] arrVisData = Stream.of(dataArray).mapToDouble(Double::doubleValue).toArray();
            // Keys are built as metric@path, so index 0 is the metric name and index 1 the path.
            String[] keySet = key.split("@");

            logger.debug("KeySet : " + keySet[0] + " : " + keySet[1]);
            double min;
            double max;
            double avg;
            double stdDev;

            // being used in last sample
            double missingSample=-1.23456789E8;
            // The last slot is reported as 0 when it holds the missing-sample marker.
            double lastSample= (arrVisData[arrVisData.length - 1]!=missingSample)?  (arrVisData[arrVisData.length - 1]):0;

            //This is done so that the code doest break for the  non avilable data case
            min = max = avg = stdDev = arrVisData[0];

          try {

              // A single value serves as its own max, min, average and deviation, without calling
              // the helpers.
              if (arrVisData.length > 1 ) {
                  max= new ComputeMathsFunctions().calculateMax(arrVisData);
                  min= new ComputeMathsFunctions().calculateMin(arrVisData);
                  avg= new ComputeMathsFunctions().calculateAvg(arrVisData);
                  stdDev= new ComputeMathsFunctions().calculateSD(arrVisData);
              }

              // data and sampleCount include marker slots, and graphID is the metric's aggregation
              // id. The object is appended only after every value is ready, so a failure adds
              // nothing.
              sb.append(
                      "{ \"metricName\": \"" + keySet[0] + "\", " +
                              "\"vectorName\": \"" + keySet[1] + "\", " +
                              "\"totalCount\": \"" + "" + "\",\"data\": " + Arrays.toString(arrVisData) + ", \"graphID\": " + metricMap.get(keySet[0]) +
                              ", \"groupID\": 50002, " +
                              "\"max\": " + max + ", \"min\": " + min + ", \"avg\": " + avg + ", \"stdDev\": " + stdDev + ", \"lastSample\": " + lastSample + ", " +
                              "\"sampleCount\":" + arrVisData.length + " },");
          }catch (Exception ex) {
              // A failure here skips only this series.
              logger.error("[VisHandler api] Exception in createResponse() ...{}", ex.getMessage());
          }
        }

        return sb.toString();
    }

    /** A metric's "value"; a median (percentiles of 50) holds it under "values". */
    private static Object metricValue(JSONObject metric) {
        // A "values" object without a "50.0" entry yields null, and the caller's double cast then
        // throws NullPointerException, which is logged as a missing value.
        return metric.containsKey("values") ? ((JSONObject) metric.get("values")).get("50.0") : metric.get("value");
    }
}
