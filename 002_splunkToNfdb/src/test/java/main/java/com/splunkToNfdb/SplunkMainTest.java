/*
 * Runs the tool end to end against a local NFDB node and a LogServer that answers from a file of
 * events. Each case starts SplunkMain in its own JVM with key=value arguments and reads its
 * combined output. It then checks the NFDB index through call. The node and the log server are
 * started once for the class and shared by all cases.
 */
package main.java.com.splunkToNfdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.cav.NfdbTestCase;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.common.settings.Settings;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import logserver.LogServer;

public class SplunkMainTest extends NfdbTestCase {

	private static LogServer logServer;
	private static int logPort;

	@BeforeClass
	public static void start() throws Exception {
		startNode(Settings.EMPTY);
		// One event lies 200 seconds before the start of the search range, which the range must
		// exclude.
		StringBuilder events = new StringBuilder("{\"_time\":1583971000,\"_raw\":\"before the range error\",\"status\":\"500\"}\n");
		// 5007 events are written one second apart from the range start. i % 1500 == 0 marks i =
		// 0, 1500, 3000 and 4500 as errors, so four errors fall in the range.
		for (int i = 0; i < 5007; i++) {
			boolean error = i % 1500 == 0;
			events.append("{\"_time\":").append(1583971200 + i).append(",\"_raw\":\"request ").append(i)
					.append(error ? " error" : " ok").append("\",\"status\":\"").append(error ? 500 : 200).append("\"}\n");
		}
		Path file = home.newFile("events.jsonl").toPath();
		Files.write(file, events.toString().getBytes(StandardCharsets.UTF_8));
		// The server reads its events from the file and is given the login the tool must present.
		logServer = new LogServer(file, "admin", "secret");
		// Port 0 lets start pick the port, which it returns for the tool's URL.
		logPort = logServer.start(0);
	}

	@AfterClass
	public static void stopLogServer() {
		logServer.stop();
	}

	/** Runs the tool in its own JVM, in a folder whose parent holds its cookie file. */
	private static String run(String folder, String... args) throws Exception {
		// runs/all and runs/errors share the parent runs, and with it the cookie file, while
		// wrong/run has a parent of its own.
		File dir = new File(home.getRoot(), folder);
		dir.mkdirs();
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				"main.java.com.splunkToNfdb.SplunkMain"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the output, so log lines and error messages are both
		// checked.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The child must end within five minutes; its output becomes the failure message.
		assertTrue(output, process.waitFor(5, TimeUnit.MINUTES));
		return output;
	}

	private static String[] args(String password, String query, String index) {
		return new String[] {"splunkurl=http://127.0.0.1:" + logPort + "/", "splunkuname=admin", "splunkpwd=" + password,
				"query=" + query, "earliest_time=2020-03-12T00:00:00.000UTC", "latest_time=2020-03-13T00:00:00.000UTC",
				"index=" + index, "nfdbhost=127.0.0.1", "nfdbport=" + node.httpPort(), "chromepath=/usr/bin/chromedriver"};
	}

	@Test
	public void helpPrintsTheArgumentList() throws Exception {
		String help = run("help", "--help");
		assertTrue(help, help.contains("Argument List:") && help.contains("splunkurl=<value>") && help.contains("chromepath=<value>"));
	}

	@Test
	public void everyResultOfTheSearchLandsInTheIndex() throws Exception {
		String output = run("runs/all", args("secret", "*", "All_Logs"));
		assertTrue(output, output.contains("Ingestion Complete..Exiting!!"));
		// 5007 results exceed one page, so the tool reads 5000 and then the remaining 7.
		assertTrue("more than 5000 results are read in pages: " + output,
				output.contains("Ingested 5000 results from offset 0") && output.contains("Ingested 7 results from offset 5000"));
		// Refresh makes the bulk-written documents visible to count.
		call("POST", "/all_logs/_refresh", null);
		assertTrue(call("GET", "/all_logs/_count", null).startsWith("{\"count\":5007,"));

		output = run("runs/errors", args("secret", "error", "errors"));
		assertTrue(output, output.contains("Ingestion Complete..Exiting!!"));
		call("POST", "/errors/_refresh", null);
		// The query error matches the four error events in range; the one before the range is left
		// out.
		assertTrue(call("GET", "/errors/_count", null).startsWith("{\"count\":4,"));
		String found = call("GET", "/errors/_search?q=_raw:request", null);
		assertTrue(found, found.contains("\"_raw\":\"request 1500 error\",\"status\":\"500\""));
	}

	@Test
	public void aWrongPasswordEndsWithoutIngesting() throws Exception {
		String output = run("wrong/run", args("not-the-password", "*", "denied"));
		// With a wrong password the login yields no cookie details and the tool ends before
		// creating the index, so counting the index gives 404.
		assertTrue(output, output.contains("No details in Splunk cookie : Check login Details and verify!"));
		try {
			call("GET", "/denied/_count", null);
			throw new AssertionError("nothing may be ingested");
		} catch (ResponseException e) {
			assertEquals(404, e.getResponse().getStatusLine().getStatusCode());
		}
	}

	@Test
	public void relativeTimesGoToTheLogServerAsGiven() {
		// SplunkConstants keeps parsed values in static fields, so each construction overwrites
		// them. Relative times pass through unchanged, while an absolute UTC time becomes epoch
		// seconds with milliseconds.
		new SplunkConstants(new String[] {"earliest_time=-1y@y", "latest_time=@y"});
		assertEquals("-1y@y", SplunkConstants.earliest_time);
		assertEquals("@y", SplunkConstants.latest_time);
		new SplunkConstants(new String[] {"earliest_time=2020-03-12T00:00:00.000UTC"});
		assertEquals("1583971200.000", SplunkConstants.earliest_time);
	}
}
