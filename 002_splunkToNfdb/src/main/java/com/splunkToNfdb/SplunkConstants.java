/*
 * Turns command-line arguments of the form key=value into static settings that the rest of the
 * program reads. These cover the login URL and credentials, the query and time range, the target
 * index, host, port and base path, the HTTP timeouts and the browser driver path. An instance is
 * built only for this side effect. Unrecognised keys are skipped, and a repeated key overwrites
 * the earlier value. Time bounds written as absolute timestamps become epoch seconds with three
 * decimals; anything else is kept as typed.
 */
package main.java.com.splunkToNfdb;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplunkConstants {
	private static final Logger logger = LogManager.getLogger(SplunkConstants.class);
	static String SplunkURL = "";
	static String username = "";
	static String password = "";
	static String browserDriverPath = "../resources/chromedriver"; // default driver path 
	static String query = "";
	static String latest_time = "";
	static String earliest_time = "";
	static String nfdbIndex = "";
	static String nfdb_host = "";
	static String nfdb_port = "";
	static String nfdb_baseurl = "";

	public static int connectTimeoutMinutes = 20; // Connect Time Out in Minutes
	public static int writeTimeoutMinutes = 20; // Write Time out in Minutes
	public static int readTimeoutMinutes = 20; // Read Time Out in Minutes
	public static int parallelThreadCount = 1;
	public static int keepAliveDurationMinutes = 20;
	/**
	 * Prefix for the cached cookie file, so SplunkData reads and writes ../cookieMap.ser by
	 * default.
	 */
	public static String projectWorkingDir = "../";

	public SplunkConstants(String[] argumentList) {
		ArrayList<String> argKeys = new ArrayList<String>();
		argKeys.add("splunkurl");
		argKeys.add("splunkuname");
		argKeys.add("splunkpwd");
		argKeys.add("query");
		argKeys.add("earliest_time");
		argKeys.add("latest_time");
		argKeys.add("index");
		argKeys.add("nfdbhost");
		argKeys.add("nfdbport");
		argKeys.add("nfdbbaseurl");
		argKeys.add("connecttimeout");
		argKeys.add("writetimeout");
		argKeys.add("readtimeout");
		argKeys.add("keepalive");
		argKeys.add("chromepath");
		String keyVal[], key, val;
		String format = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		
		for (int i = 0; i < argumentList.length; i++) {
			// The limit of 2 keeps any further '=' in the value, so query=a=b gives the key query
			// and the value a=b. An argument with no '=' yields a single element, and reading
			// keyVal[1] then throws ArrayIndexOutOfBoundsException out of the constructor.
			keyVal = argumentList[i].split("=", 2);
			key = keyVal[0];
			val = keyVal[1];
			if (argKeys.contains(key)) {

				switch (key) {
				case "splunkurl":
					SplunkURL = val;
					break;
				case "splunkuname":
					username = val;
					break;
				case "splunkpwd":
					password = val;
					break;
				case "query":
					query = val;
					break;
				case "earliest_time":
					if(val.equals("")) {
						earliest_time="";
						break;
					}
					// Declared in this case but also visible to the latest_time case, because
					// switch cases share one scope; that case assigns it before use.
					ZonedDateTime zoneDateAndTime;
					try {
						zoneDateAndTime = ZonedDateTime.parse(val, formatter);
					} catch (DateTimeParseException e) { // a relative time such as -1y@y goes to the log server as given
						earliest_time = val;
						break;
					}
					long gteEpochMillis = zoneDateAndTime.toInstant().toEpochMilli();
					String gteEpochString=Long.toString(gteEpochMillis);
				    // Inserts a point before the last three digits to give seconds with
				    // milliseconds, so 1700000000123 becomes 1700000000.123.
				    earliest_time=gteEpochString.substring(0, gteEpochString.length()-3)+"."+gteEpochString.substring(gteEpochString.length()-3);
					System.out.println("");
					break;
				case "latest_time":
					if(val.equals("")) {
						latest_time="";
						break;
					}
					try {
						zoneDateAndTime = ZonedDateTime.parse(val, formatter);
					} catch (DateTimeParseException e) { // a relative time such as @y goes to the log server as given
						latest_time = val;
						break;
					}
					// One millisecond is added so the end bound lies just past the given instant,
					// so 1700000000123 becomes 1700000000.124.
					long lteEpochMillis = zoneDateAndTime.toInstant().toEpochMilli() + 1;
					String lteEpochString=Long.toString(lteEpochMillis);
					latest_time=lteEpochString.substring(0, lteEpochString.length()-3)+"."+lteEpochString.substring(lteEpochString.length()-3);
					System.out.println("");
					break;
				case "index":
					nfdbIndex = val.toLowerCase();
					break;
				case "nfdbhost":
					nfdb_host = val;
					break;
				case "nfdbport":
					nfdb_port = val;
					break;
				case "nfdbbaseurl":
					nfdb_baseurl = val;
					break;
				case "connecttimeout":
					// Integer.parseInt throws NumberFormatException for a non-numeric value, and
					// that exception is caught neither here nor in SplunkMain.main.
					connectTimeoutMinutes = Integer.parseInt(val);
					break;
				case "writetimeout":
					writeTimeoutMinutes = Integer.parseInt(val);
					break;
				case "readtimeout":
					readTimeoutMinutes = Integer.parseInt(val);
					break;
				case "keepalive":
					keepAliveDurationMinutes = Integer.parseInt(val);
					break;
				case "chromepath":
					browserDriverPath=val;
					break;	
				default:
					break;
				}
			}
		}

	}

}
