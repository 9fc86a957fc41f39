/*
 * Accepts POSTed newline-separated JSON log records and rewrites each one into a pair of bulk
 * lines, an index action followed by a document. The result goes out as one bulk request through
 * the node client. prepareRequest reads the usual bulk parameters and then calls formatToBulk.
 * That method uses regular expressions to pick fields from each line, derives a daily index name
 * and an @timestamp from a date inside the record, and appends the extracted fields to the
 * original JSON object. decodeLine percent-decodes each finished document, and jsonEscape quotes
 * the index and type names. A line whose date is missing or unparsable produces no document.
 */
package org.elasticsearch.plugin.mobile;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestStatusToXContentListener;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

public class MobileLleRestAction extends BaseRestHandler {

    private static final Logger logger =  LogManager.getLogger(MobileLleRestAction.class);
    /**
     * Read once at construction. It decides whether BulkRequest.add accepts the explicit _index
     * that formatToBulk writes into every action line.
     */
    private final boolean allowExplicitIndex;

    @Inject
    public MobileLleRestAction(Settings settings, RestController controller) {
        // Route registration happens here, so one instance serves every request. The {index} and
        // {type} path segments become the params read in prepareRequest.
        controller.registerHandler(RestRequest.Method.POST, "/{index}/{type}/mobile_lle", this);
        allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);
    }

    @Override
    public String getName() {
        return "mobile_lle";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        BulkRequest bulkRequest = Requests.bulkRequest();
        String defaultIndex = request.param("index");
        String defaultType = request.param("type");
        String defaultRouting = request.param("routing");
        logger.info("POST " + defaultIndex + "/" + defaultType + "/mobile_lle");
        // Source filtering parsed from the request becomes the default for every item in the bulk.
        FetchSourceContext defaultFetchSourceContext = FetchSourceContext.parseFromRestRequest(request);
        String fieldsParam = request.param("fields");
        if (fieldsParam != null) {
            // The value of fields is only logged; nothing here applies it.
            logger.info("Deprecated field [fields] used, expected [_source] instead");
        }
        String defaultPipeline = request.param("pipeline");
        String waitForActiveShards = request.param("wait_for_active_shards");
        if (waitForActiveShards != null) {
            // Set only when the parameter is present, so otherwise the bulk request keeps its own
            // default.
            bulkRequest.waitForActiveShards(ActiveShardCount.parseString(waitForActiveShards));
        }
        bulkRequest.timeout(request.paramAsTime("timeout", BulkShardRequest.DEFAULT_TIMEOUT));
        bulkRequest.setRefreshPolicy(request.param("refresh"));
        try 
        {
        	// Every action line produced by formatToBulk already names _index and _type. The URL
        	// index and type are still passed as the defaults that BulkRequest.add requires.
        	bulkRequest.add(formatToBulk(request.content(), defaultIndex, defaultType), defaultIndex, defaultType, defaultRouting,
        	               defaultFetchSourceContext, defaultPipeline, allowExplicitIndex, request.getXContentType());
		} catch (ParseException ex) 
        {
			// The failure is only logged at debug level, and the request continues with whatever
			// the bulk request holds.
			logger.debug(ex.getMessage());
		}
        // The bulk call runs only when the returned consumer is given a channel. The listener maps
        // the bulk response's status onto the HTTP status.
        return channel -> client.bulk(bulkRequest, new RestStatusToXContentListener<>(channel));
    }

	@SuppressWarnings("deprecation")
	private BytesReference formatToBulk(BytesReference bytes, String index, String type) throws ParseException {
		String data = bytes.utf8ToString();
		String[] lines = data.split("\n");
		Pattern pattern = null;
		Matcher match = null;
		StringBuilder sb = null;
		StringBuilder bulk = new StringBuilder();
        for (final String s : lines) 
        {
			if (s.contains("\"textPayload\":")) {
				logger.debug("log received inside textPayload [ " + s + " ]");
				// The whole line must match. Group 1 is the bracketed time text up to ']'. Groups
				// 2 and 3 are the client IP and the correlation id. Group 4 is the uppercase
				// method and group 5 is the quoted URL. Groups 6 to 8 are three numbers, read as
				// response code, size and response time. Group 9 is the quoted user agent, and
				// group 10 is a letters-only channel.
				pattern = Pattern.compile(
						".*\"textPayload\"\\s*:\\s*\"\\[([^\\]]*).*TRUE-CLIENT-IP=([^\\s]+)\\s*CORRELATION-ID=([^\\s]+)\\s*URL='([A-Z]+)\\s*([^\\']+)'\\s*([0-9]+)\\s*([0-9]+)\\s*([0-9]+)\\s*USER-AGENT='([^']+)'\\s*Channel=([a-zA-Z]+).*");
				match = pattern.matcher(s);
				if (!match.matches()) {
					logger.debug("no textPayload field time found, skipping");
				} else {
					// parse(String) stops at the first character it cannot use, so text after the
					// seconds, such as a zone offset, is ignored. The time is read in the JVM
					// default time zone.
					DateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);
					Date date;
					try {
						date = sdf.parse(match.group(1));
					} catch (ParseException ex) {
						logger.debug("textPayload time does not parse, skipping");
						continue;
					}

					final String clientIP = match.group(2);
					final String corrid    = match.group(3);
					final String reqMethod = match.group(4);
					final String url       = match.group(5);
					final String hcode     = match.group(6);
					final String sbytes    = match.group(7);
					final String resptime  = match.group(8);
					final String userAgent = match.group(9);
					final String channel   = match.group(10);
					
					// The index name is the URL index plus "-" plus the record's day as
					// yyyy-MM-dd. For example, the index logs yields a name of the form
					// logs-yyyy-MM-dd.
					bulk.append("{\"index\":{\"_index\":\"" + jsonEscape(index + "-" + new SimpleDateFormat("yyyy-MM-dd").format(date)) + "\",\"_type\":\"" + jsonEscape(type) + "\"}}\n");
					// drop the closing brace of the source line so the extra fields can be appended
					StringBuilder doc = new StringBuilder(s);
					doc.setLength(doc.length() - 1);
					// The trailing Z is literal text. The time is formatted in the JVM default
					// zone.
					doc.append(",\"@timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date) + "\""
							+ ",\"corRID\":\"" + corrid + "\"" + ",\"REQUEST_URL\":\"" + url + "\"" 
							+ ",\"RESPONSE_CODE\":\"" + hcode + "\"" + ",\"sizeinbytes\":\"" + sbytes + "\"" 
							+ ",\"RESPONSE_TIME\":\"" + resptime + "\"" + ",\"channel\":\"" + channel + "\"" 
							+ ",\"REQUEST_METHOD\":\"" + reqMethod + "\"" + ",\"clientIP\":\"" + clientIP + "\"" 
							+ ",\"userAgent\":\"" + userAgent + "\"" + "}");
					// Decoding covers the whole document, including the original payload text, not
					// just the appended fields.
					bulk.append(decodeLine(doc.toString())).append("\n");
				}
			} else 
			{
				logger.debug("log received inside jsonPayload [ " + s + " ]");
				// This branch requires the text "Date:"; the date value runs up to the next ';'.
				pattern = Pattern.compile(".*Date:([^;]*).*");
				match = pattern.matcher(s);
				if (!match.matches()) {
					logger.debug("no Date field found, skipping");
					continue;
				} else {
					String logdate = match.group(1);
					// The message value is captured up to its first double quote.
					pattern = Pattern.compile(".*\"message\":\\s*\"([^\"]*).*");
					match = pattern.matcher(s);
					if (!match.matches()) {
						logger.debug("no message field found, skipping");
						continue;
					} else {
						String line = match.group(1);
						String fieldquote = "'";
						String field = ":";
						// Normalizes the field list. For example, 'A:'x''B:y' becomes 'A:x''B:y'
						// after the first replace and 'A:x'B:y' after the second.
						line = line.replaceAll(":'", ":");
						line = line.replaceAll("''", "'");
						line = line.replaceFirst("::", ":");
						// For 'A:x'B:y' the split gives "", "A:x" and "B:y", so len is 2, one per
						// field. This count only equals the field count when the message starts
						// with a quote, which the template below also requires.
						int len = line.split("'").length - 1;
						String value = "]+)" + field + "([^";
						String template = fieldquote;
						// one "key:value'" group pair per field in the message
						for (int i = 1; i <= len; i++) 
						{
							// Each repetition adds the pattern ([^:]+):([^']+)?'\s*. So a key
							// cannot contain ':', a value cannot contain a quote, and a value may
							// be empty.
							template = template + "([^" + field + value + fieldquote + "]+)?" + fieldquote + "\\s*";
						}
						pattern = Pattern.compile(template);
						match = pattern.matcher(line);
						sb = new StringBuilder();
						if (match.matches()) {
							for (int i = 1; i <= match.groupCount(); i++) 
							{
								// The ++i consumes the value group, so each pass emits one
								// key-value pair. For 'A:x'B:y' this appends ,"A":"x","B":"y". An
								// empty value leaves its group null, and the text null is
								// appended.
								sb.append(",\"" + match.group(i) + "\":\"" + match.group(++i) + "\"");
							}
						}

						// When the key:value template does not fit, the fixed-order pattern below
						// is tried against the original line instead of the message.
						if (!match.matches()) {
							logger.debug("First match failed for jsonPayload");
							pattern = Pattern.compile(
									".*REQUEST_URL:([^']+)'REQUEST_METHOD:([A-Z]+)'RESPONSE_CODE:([0-9]+)'RESPONSE_TIME:([0-9]+)'NAMESPACE:'([^']+)''?REQUEST_HEADERS:([^']*).*x-correlation-id:([^']*).*REQUEST_BODY:'?([^']*)'RESPONSE_HEADERS:([^']*).*RESPONSE_BODY:'?([^']*).*");
							match = pattern.matcher(s);
							if (match.matches()) {
								final String reqUrl = match.group(1);
								final String reqMethod = match.group(2);
								final String resCode = match.group(3);
								final String resTime = match.group(4);
								final String nspace = match.group(5);
								final String REQUEST_HEADERS = match.group(6);
								final String corrid = match.group(7);
								final String REQUEST_BODY = match.group(8);
								final String RESPONSE_HEADERS = match.group(9);
								final String RESPONSE_BODY = match.group(10);
								sb.append(",\"REQUEST_HEADERS\":\"" + REQUEST_HEADERS + "\"" + ",\"REQUEST_BODY\":\""
										+ REQUEST_BODY + "\"" + ",\"REQUEST_METHOD\":\"" + reqMethod + "\""
										+ ",\"RESPONSE_CODE\":\"" + resCode + "\"" + ",\"RESPONSE_TIME\":\"" + resTime
										+ "\"" + ",\"nameSpace\":\"" + nspace + "\"" + ",\"REQUEST_URL\":\"" + reqUrl
										+ "\"" + ",\"corRID\":\"" + corrid + "\"" + ",\"RESPONSE_HEADERS\":\""
										+ RESPONSE_HEADERS + "\"" + ",\"RESPONSE_BODY\":\"" + RESPONSE_BODY + "\"");
							}
						}
						// The same rule applies as for the textPayload time: trailing text after
						// the seconds is ignored, and the JVM default zone is used.
						DateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
						Date date;
						try {
							date = sdf.parse(logdate);
						} catch (ParseException ex) {
							logger.debug("Date field does not parse, skipping");
							continue;
						}
						sb.append(",\"@timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date) + "\"");
						// Both edits affect only the appended fields. The first correlation-id key
						// is renamed, and every ';' is removed.
						String result = sb.toString().replaceFirst("correlation-id", "corRID").replaceAll(";", "");
						bulk.append("{\"index\":{\"_index\":\"" + jsonEscape(index + "-" + new SimpleDateFormat("yyyy-MM-dd").format(date)) + "\",\"_type\":\"" + jsonEscape(type) + "\"}}\n");
						StringBuilder doc = new StringBuilder(s);
						doc.setLength(doc.length() - 1);
						doc.append(result + "}");
						bulk.append(decodeLine(doc.toString())).append("\n");
					}
				}
			}
		}
		logger.debug(bulk.toString());
		// The body is UTF-8 text of action and document pairs. Each pair is newline-terminated, as
		// the bulk format expects.
		return new BytesArray(bulk.toString());
	}

	@SuppressWarnings("deprecation")
	private static String decodeLine(String line) {
		// A plus sign, a percent sign that starts no escape, an encoded quote and an encoded
		// backslash stay literal text of the JSON string they stand in.
		line = line.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25")
				.replaceAll("(?i)%5C", "%5C%5C").replaceAll("(?i)%22", "%5C%22");
		// Newlines and carriage returns produced by decoding are turned back into JSON escapes, so
		// each document stays on one bulk line. For example, %22 first becomes %5C%22 and then
		// decodes to \".
		return URLDecoder.decode(line).replace("\r", "\\r").replace("\n", "\\n");
	}

	private static String jsonEscape(String value) {
		// A null name yields an empty string instead of failing.
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

    /*
     * (non-Javadoc)
     * @see org.elasticsearch.rest.BaseRestHandler#canTripCircuitBreaker()
     */
    @Override
    public boolean canTripCircuitBreaker() {
        // Returning false means the body of this request is not counted against the in-flight
        // requests circuit breaker.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.elasticsearch.rest.BaseRestHandler#supportsContentStream()
     */
    @Override
    public boolean supportsContentStream() {
        // The body is handled as a single content block rather than as a stream of separate
        // objects; formatToBulk does its own line splitting.
        return false;
    }

}
