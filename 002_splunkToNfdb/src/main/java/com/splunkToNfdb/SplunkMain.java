/*
 * Entry point. For a lone --help argument it logs the accepted keys and exits with status 0.
 * Otherwise it loads the arguments into SplunkConstants, runs one export with SplunkData, and
 * exits with status 1 if an error message comes back.
 */
package main.java.com.splunkToNfdb;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplunkMain {

	private static final Logger logger = LogManager.getLogger(SplunkMain.class);

	public static void main(String[] args) throws IOException {
		// Help is shown only when --help is the sole argument. Mixed with other arguments it is
		// treated as a setting, and because it has no '=' it makes SplunkConstants throw.
		if(args.length == 1 && args[0].equals("--help")) {
			// Lists the keys accepted by the SplunkConstants switch, so a new key there needs an
			// entry here as well.
			String help = "Argument List:\n\n"
						+ "\tSplunk Url:\n"
						+ "\tsplunkurl=<value>\n"
						+ "\teg: splunkurl=http://10.20.0.77:8000/\n\n"
						+ "\tSplunk Username:\n"
						+ "\tsplunkuname=<value>\n"
						+ "\teg: splunkuname=exampleuser\n\n"
						+ "\tSplunk Password:\n"
						+ "\tsplunkpwd=<value>\n"
						+ "\teg: splunkpwd=123\n\n"
						+ "\tSplunk Query:\n"
						+ "\tquery=<value>\n"
						+ "\teg: query=*\n\n"
						+ "\tEarliest Time:\n"
						+ "\tearliest_time=<value>\n"
						+ "\teg: earliest_time=-1y@y\n\n"
						+ "\tLatest Time:\n"
						+ "\tlatest_time=<value>\n"
						+ "\teg: latest_time=@y\n\n"
						+ "\tSplunk Data Index Name:\n"
						+ "\tindex=<value>\n"
						+ "\teg: index=splunk_data_index\n"
						+ "\tNOTE: Data from splunk will be stored in nfdb in this index!!Must be lowercase(will be converted to lowercase if not)!!\n\n"
						+ "\tNFDB Host:\n"
						+ "\tnfdbhost=<value>\n"
						+ "\teg: nfdbhost=10.20.0.77\n\n"
						+ "\tNFDB Port:\n"
						+ "\tnfdbport=<value>\n"
						+ "\teg: nfdbport=9200\n\n"
						+ "\tNFDB Base Url:\n"
						+ "\tnfdbbaseurl=<value>\n"
						+ "\teg: nfdbbaseurl=/netforest\n"
						+ "\tNOTE:Default will be without base url\n\n"
						+ "\tConnect Time Out in Minutes:\n"
						+ "\tconnecttimeout=<value>\n"
						+ "\teg: connecttimeout=20\n"
						+ "\tNOTE: Default will be 20 minutes\n\n"
						+ "\tWrite Time Out in Minutes:\n"
						+ "\twritetimeout=<value>\n"
						+ "\teg: writetimeout=20\n"
						+ "\tNOTE: Default will be 20 minutes\n\n"
						+ "\tRead Time Out in Minutes:\n"
						+ "\treadtimeout=<value>\n"
						+ "\teg: readtimeout=20\n"
						+ "\tNOTE: Default will be 20 minutes\n\n"
						+ "\tKeep Alive Duration in Minutes:\n"
						+ "\tkeepalive=<value>\n"
						+ "\teg: keepalive=20\n"
						+ "\tNote: Default will be 20 minutes\n\n"
						+ "\tChrome Driver Path:\n"
						+ "\tchromepath=<value>\n"
						+ "\teg: chromepath=/home/exampleuser/splunk/chromedriver\n"
						+ "\tNOTE: Default will be ../resources/chromedriver ";
			// Written through log4j at info level, so it appears only where the logging
			// configuration shows info messages.
			logger.info("\n"+help);
			System.exit(0);
			
		}
		// Must run before SplunkData is used, because its login reads the URL, credentials and
		// driver path from these static fields.
		new SplunkConstants(args);

		SplunkData sp = new SplunkData();
		String error = sp.getAndStoreLogs();
		if (error != null) {
			logger.error("Ingestion failed: " + error);
			System.exit(1);
		}
		logger.info("Ingestion Complete..Exiting!!");

	}
}
