/*
 * Runs one export. It ensures a recent login cookie map, starts a search job through SplunkHelper,
 * polls the job every ten seconds, then pulls its results in pages of 5000. Cookies are cached on
 * disk as a serialized HashMap under projectWorkingDir and reused while they are younger than ten
 * minutes; otherwise App.get_cookie logs in again through the browser. A SecurityException from
 * the helper calls forces a new login and restarts the whole export, including a new search job.
 */
package main.java.com.splunkToNfdb;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplunkData implements Serializable {
	private static final Logger logger = LogManager.getLogger(SplunkData.class);
	/**
	 * Maps each cookie name to its value, plus a lastupdated entry holding the epoch milliseconds
	 * of the login that produced the cookies.
	 */
	public HashMap<String, String> cookieMap;

	public SplunkData() {
		cookieMap = new HashMap<String, String>();
	}

	public String getAndStoreLogs() {

		setCookieMap();
		try {
			SplunkHelper helper = new SplunkHelper();
			OkHttpClient client = SplunkHelper.getUnsafeOkHttpClient(cookieMap);
			String sid = helper.createNewSID(client, cookieMap);
			ArrayList<String> data;
			do {
				data = helper.getDispatchDetails(client, cookieMap, sid);
				TimeUnit.SECONDS.sleep(10);
			} while (!data.get(0).equals("DONE") && !data.get(1).equals("true"));
			
			// retrieving logs
			int count = 5000;
			if (Integer.parseInt(data.get(3)) > count) {
				int iter = Integer.parseInt(data.get(3)) / count;
				for (int i = 0; i <= iter; i++) {
					if (i == iter) {
						helper.ingestLogs(client, cookieMap, sid, i * count, Integer.parseInt(data.get(3)) % count);
					} else {
						helper.ingestLogs(client, cookieMap, sid, i * count, count);
					}

				}
			} else
				helper.ingestLogs(client, cookieMap, sid, 0, Integer.parseInt(data.get(3)));

			// Null tells SplunkMain the export succeeded; any other return value is an error
			// message.
			return null;
		} catch (SecurityException s) {
			logger.warn("Session ID Expired -> Restarting getAndStoreLogs by creating a new SID ");
			setCookieMap(1);
			return getAndStoreLogs();
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	public void setCookieMap() {
		setCookieMap(0);
	}

	/*
	 * If force =1 is passed then New Cookie will be created without checking the
	 * lastupdated time
	 * 
	 */
	public void setCookieMap(int force) {
		try {

			if (cookieMap.size() == 0)
				deserializeCookiemap(SplunkConstants.projectWorkingDir+"cookieMap.ser");

			// A map older than 600000 ms (ten minutes), or a forced call, means a new browser
			// login. A missing file or a missing lastupdated entry throws, and the catch below
			// also logs in anew.
			if (System.currentTimeMillis() - Long.parseLong(cookieMap.get("lastupdated")) > (1000 * 60 * 10)
					|| force == 1)
				createNewCookie();
		} catch (Exception e) { // Fresh Cookiemap
			createNewCookie();
		}
	}

	public void createNewCookie() throws NullPointerException {

		String cook = App.get_cookie(SplunkConstants.SplunkURL, SplunkConstants.username, SplunkConstants.password, SplunkConstants.browserDriverPath);
		if (cook.equals("")){
			logger.error("No details in Splunk cookie : Check login Details and verify!");
			System.exit(1);
		}

		cookieMap.clear();
		// Splitting "a=1;b=2;" on ';' drops the trailing empty piece, and a piece without '=' maps
		// to an empty value.
		for (String keyValue : cook.split(";")) {
			String[] pairs = keyValue.split("=", 2);
			cookieMap.put(pairs[0], pairs.length == 1 ? "" : pairs[1]);
		}

		cookieMap.put("lastupdated", String.valueOf(System.currentTimeMillis()));
		serializeCookiemap(SplunkConstants.projectWorkingDir+"cookieMap.ser");
	}

	// Serialize cookieMap
	public void serializeCookiemap(String filename) {
		try {
			FileOutputStream file = new FileOutputStream(filename);
			ObjectOutputStream out = new ObjectOutputStream(file);
			out.writeObject(cookieMap);
			out.close();
			file.close();
			logger.info("CookieMap has been serialized");
		}

		catch (IOException ex) {
			logger.error("IOException is caught");
		}
	}

	public void deserializeCookiemap(String filename) throws Exception {
		try {
			FileInputStream file = new FileInputStream(filename);
			ObjectInputStream in = new ObjectInputStream(file);
			// Method for deserialization of cookieMap
			cookieMap = (HashMap<String, String>) in.readObject();
			in.close();
			file.close();
			logger.info("CookieMap has been deserialized");
		}

		catch (IOException ex) {
			throw new Exception("No such file " + filename);
		}

		catch (ClassNotFoundException e) {
			throw new Exception("ClassNotFoundException");
		}
	}

}
