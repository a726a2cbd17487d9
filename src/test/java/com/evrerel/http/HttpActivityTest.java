/*
 * Runs HttpActivity end to end under Robolectric against a loopback SpeedTestServer. Each test
 * writes a parameter JSON into a fresh temporary folder and hands its path to setup4test in a
 * Bundle. It then calls executeTest, polls isTestFinish, and reads the summary rows, KPI strings
 * and files the run left behind. The server and its served folder are shared by all tests.
 * HttpActivity.businessProcess and testProcess are static and are reset before each test, and
 * tearDown calls teardown4test so the next test can set up again.
 */
package com.evrerel.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.evrerel.http.download.DownloadManager;
import com.evrerel.http.util.TestConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.SpeedTestServer;

/**
 * The engine driven as a host drives it, against the stub server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpActivityTest {

	/**
	 * 5 MiB, so one full download reports 5 in the summary's MB column and two upload threads
	 * report 10.0.
	 */
	private static final int SIZE = 5 * 1048576;
	private static File served;
	private static HttpServer server;
	private static String base;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private File dir;
	private HttpActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		byte[] data = new byte[SIZE];
		// Random bytes from a fixed seed, so a byte-for-byte match of the saved copy shows real
		// content arrived rather than zeros.
		new Random(7).nextBytes(data);
		Files.write(new File(served, "test.bin").toPath(), data);
		// sparse and large, so that a run is still transferring when it is stopped or times out
		try (RandomAccessFile big = new RandomAccessFile(new File(served, "big.bin"), "rw")) {
			big.setLength(1L << 30);
		}
		// Port 0 lets the server pick a free port, and base is built from the port it actually
		// bound.
		server = SpeedTestServer.start(0, served);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder();
		// These fields are static and survive from test to test; the malformed-parameter case
		// expects testProcess to move from this 200 to 2202.
		HttpActivity.businessProcess = "200";
		HttpActivity.testProcess = "200";
	}

	@After
	public void tearDown() {
		// An activity whose mContext is still null gets no teardown4test call.
		if (activity != null && activity.mContext != null) {
			activity.teardown4test();
		}
	}

	/** Parameters in the new format; every key is given so no value is left from an earlier test. */
	private static JSONObject param(String taskId, Object... keysAndValues) throws Exception {
		// Defaults for every key; the pairs that follow overwrite them, so param(id, "threadnum",
		// 3) changes only threadnum.
		JSONObject p = new JSONObject().put("addrtype", 0).put("filename", base + "/test.bin")
				.put("buffersize", 8192).put("save", 0).put("postserver", "").put("threadnum", 1)
				.put("runtime", 1).put("waittimer_beforetest", 0).put("waittimer_aftertest", 0)
				.put("timeout", 0).put("singleurltimeout", 0).put("writelastresult", 1)
				.put("outputurltype", "0").put("retrytimes", 0);
		// Arguments come as key, value pairs; an odd count reads past the array and throws.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		// The keys sit under taskitempara with the task name fixed to http; in these tests id
		// 03010 gives request type 1 and an upload, and 03011 gives type 0 and a download.
		return new JSONObject().put("taskitemname", "http").put("taskitemid", taskId).put("taskitempara", p);
	}

	private Bundle bundle(JSONObject param) throws Exception {
		File file = new File(dir, "param.json");
		// The parameters go through a real file, read by setup4test from taskItemParamPath;
		// summary.csv and the temp folder both land in the per-test folder.
		Files.write(file.toPath(), param.toString().getBytes(StandardCharsets.UTF_8));
		Bundle b = new Bundle();
		b.putString("taskItemParamPath", file.getAbsolutePath());
		b.putString("taskItemOutputPath", new File(dir, "summary.csv").getAbsolutePath());
		b.putString("taskItemTempPath", dir.getAbsolutePath());
		b.putString("OTSLanguageCode", "en");
		b.putString("OTSPackageName", context.getPackageName());
		return b;
	}

	private HttpActivity setup(JSONObject param) throws Exception {
		activity = new HttpActivity();
		assertEquals("success", activity.setup4test(context, bundle(param)));
		return activity;
	}

	/**
	 * Polls every 50 ms; once the deadline passes, the assertion fails with "timed out" instead of
	 * looping forever.
	 */
	private static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private String[][] run(HttpActivity a) throws Exception {
		a.executeTest();
		return finish(a);
	}

	/** Waits for the end of the test and returns the summary rows, split into their columns. */
	private String[][] finish(HttpActivity a) throws Exception {
		// executeTest returns while the transfer is still going, so the end is found by polling
		// isTestFinish.
		waitFor(a::isTestFinish, 90000);
		List rows = a.obtainSummaryReportInfo();
		String[][] split = new String[rows.size()][];
		for (int i = 0; i < split.length; i++) {
			// Splitting on commas keeps the columns aligned only while decimals are written with a
			// dot; the German-locale upload case checks that 2.86 stays one column.
			split[i] = ((String) rows.get(i)).split(",");
		}
		return split;
	}

	// summary columns
	private static final int SUCCESS_RATE = 8, SIZE_MB = 12, BUSINESS = 14, TEST = 15;

	@Test
	public void setupReadsParameterFileAndInlineAndRejectsMalformed() throws Exception {
		// Every key gets a value different from the defaults, so each getter below is shown to
		// read its own key.
		setup(param("03010", "addrtype", 1, "filename", "list.txt", "buffersize", 4096, "save", 2,
				"postserver", "http://h/p", "threadnum", 3, "runtime", 4, "waittimer_beforetest", 5,
				"waittimer_aftertest", 6, "timeout", 7, "singleurltimeout", 8, "writelastresult", 0,
				"outputurltype", "2", "retrytimes", 9));
		assertEquals("http", TestConfig.getTaskName());
		assertEquals("list.txt", TestConfig.getDownloadFileName());
		assertEquals(1, TestConfig.getAddrType());
		assertEquals(4096, TestConfig.getBufferSize());
		assertEquals(2, TestConfig.getDownloadMode());
		assertEquals("http://h/p", TestConfig.getUploadUrl());
		// Request type is not a parameter here: it follows the task id, giving 1 for 03010.
		assertEquals(1, TestConfig.getRequestType());
		// Under task 03010, threadnum is read as the upload factor; the inline 03011 case below
		// reads it as the thread count.
		assertEquals(3, TestConfig.getUploadFactor());
		assertEquals(4, TestConfig.getRunTimes());
		assertEquals(5, TestConfig.getStartDelay());
		assertEquals(6, TestConfig.getInterval());
		// timeout and singleurltimeout are given in seconds and kept in milliseconds, so 7 becomes
		// 7000.
		assertEquals(7000, TestConfig.getTotalTimeout());
		assertEquals(8000, TestConfig.getUrlTimeout());
		assertEquals(0, TestConfig.getWriteReportFlag());
		assertEquals("2", TestConfig.getTestMode());
		assertEquals(9, TestConfig.getMaxRetries());
		// The download folder and detail.csv are both taken from taskItemTempPath.
		assertEquals(dir.getAbsolutePath(), TestConfig.getDownloadDir());
		assertEquals(new File(dir, "detail.csv").getAbsolutePath(), TestConfig.detailReportPath);
		activity.teardown4test();

		// an inline taskItemParam is read instead of the file
		Bundle inline = bundle(param("03010"));
		// The file says 03010 and the inline string says 03011 with two threads; request type 0
		// and thread count 2 show the inline one won.
		inline.putString("taskItemParam", param("03011", "threadnum", 2).toString());
		activity = new HttpActivity();
		assertEquals("success", activity.setup4test(context, inline));
		assertEquals(0, TestConfig.getRequestType());
		assertEquals(2, TestConfig.getThreadNum());
		activity.teardown4test();

		Bundle malformed = bundle(param("03011"));
		// Truncated JSON: setup4test answers fail, marks the test finished and sets testProcess to
		// 2202.
		malformed.putString("taskItemParam", "{\"taskitempara\":");
		activity = new HttpActivity();
		assertEquals("fail", activity.setup4test(context, malformed));
		assertTrue(activity.isTestFinish());
		assertEquals("2202", HttpActivity.testProcess);
	}

	@Test
	public void multiThreadedDownloadSavesTheServedFile() throws Exception {
		// save 1 writes the file into the temp folder, and outputurltype 1 adds address fields
		// after the six fixed KPI fields.
		String[][] rows = run(setup(param("03011", "threadnum", 3, "save", 1, "outputurltype", "1")));
		assertArrayEquals(Files.readAllBytes(new File(served, "test.bin").toPath()),
				Files.readAllBytes(new File(dir, "test.bin").toPath()));
		assertEquals(1, rows.length);
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		assertEquals("5", rows[0][SIZE_MB]);
		// total$speed$delay$rate$business$test, then the addresses in modes "1" and "2"
		String[] kpi = activity.obtainFinalKPI().split("\\$");
		assertEquals("5(MB)", kpi[0]);
		assertEquals("100(%)", kpi[3]);
		assertEquals("200", kpi[4]);
		assertEquals("200", kpi[5]);
		// The KPI spells its separators out as =equal= and ;semicolon;, and url1 carries only the
		// host taken from the address.
		assertEquals("path=equal=" + base + "/test.bin;semicolon;url0=equal=" + base
				+ "/test.binurl1=equal=127.0.0.1", kpi[6]);
		assertTrue(kpi[7].startsWith("reslist=equal=[{"));
	}

	@Test
	public void otherSaveModesDownloadTheWholeFile() throws Exception {
		// mode 2 queues chunks and spills them to the file past 3 MB
		String[][] rows = run(setup(param("03011", "save", 2)));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		byte[] expected = Files.readAllBytes(new File(served, "test.bin").toPath());
		File saved = new File(dir, "test.bin");
		// The saved copy is compared repeatedly for up to 5 s instead of once at the end of the
		// run; a read error counts as not yet equal.
		waitFor(() -> {
			try {
				return java.util.Arrays.equals(expected, Files.readAllBytes(saved.toPath()));
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		activity.teardown4test();
		// Deleting the copy lets the next run show that save 0 writes no file.
		assertTrue(saved.delete());

		// other modes only count the bytes
		rows = run(setup(param("03011", "save", 0, "threadnum", 2)));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		assertEquals("5", rows[0][SIZE_MB]);
		assertFalse(saved.exists());
		// With outputurltype left at 0, the final KPI has only its six fixed fields.
		assertEquals(6, activity.obtainFinalKPI().split("\\$").length);
	}

	@Test
	public void uploadSendsTheFileFromEveryThread() throws Exception {
		// An upload sends the file named by filename from the temp folder.
		Files.copy(new File(served, "test.bin").toPath(), new File(dir, "test.bin").toPath());
		String[][] rows = run(setup(param("03010", "filename", "test.bin", "threadnum", 2,
				"postserver", base + "/upload")));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		// Each of the two threads sends the whole 5 MiB file, so the size column reads 10.0 while
		// the section KPI shows 5.
		assertEquals("10.0", rows[0][SIZE_MB]);
		// Column 16 holds the address the run used.
		assertEquals(base + "/upload", rows[0][16]);
		assertTrue(activity.obtainSectionKPI().contains("$100%$5$"));
		activity.teardown4test();

		// a phone set to German writes decimals with a comma; 1,500,000 bytes are 1.43 MB
		Locale.setDefault(Locale.GERMANY);
		// Two threads each send 1,500,000 bytes: 3,000,000 / 1,048,576 = 2.861, which must read
		// 2.86 with a dot even under the German default locale.
		Files.write(new File(dir, "part.bin").toPath(), new byte[1500000]);
		rows = run(setup(param("03010", "filename", "part.bin", "threadnum", 2, "postserver", base + "/upload")));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		assertEquals("2.86", rows[0][SIZE_MB]);
	}

	@Test
	public void cloudAddressResolvesOrFallsBackToLocalList() throws Exception {
		// The getCtpHTTPUrl reply names base/test.bin, which is what column 11 holds, and the test
		// column stays 200.
		String[][] rows = run(setup(param("03011", "filename", base + "/getCtpHTTPUrl?file=test.bin")));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		assertEquals(base + "/test.bin", rows[0][11]);
		assertEquals("200", rows[0][TEST]);
		activity.teardown4test();

		// with no local.txt to fall back on, the run fails and the test still ends with its KPI
		rows = run(setup(param("03011", "filename", base + "/getCtpHTTPUrl?file=none.bin")));
		assertEquals("0%", rows[0][SUCCESS_RATE]);
		assertEquals("2104", rows[0][TEST]);
		assertTrue(activity.obtainFinalKPI().startsWith("0(MB)$0.0(Mbps)$"));
		activity.teardown4test();

		// local.txt in the temp folder supplies the fallback address; the run then succeeds, yet
		// the test column keeps 2104.
		Files.write(new File(dir, "local.txt").toPath(), (base + "/test.bin\n").getBytes());
		rows = run(setup(param("03011", "filename", base + "/getCtpHTTPUrl?file=none.bin")));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		assertEquals(base + "/test.bin", rows[0][11]);
		assertEquals("2104", rows[0][TEST]);
	}

	@Test
	public void listFileEntriesAreTestedInTurnAndBase64OnesDecoded() throws Exception {
		String address = base + "/test.bin";
		String query = "";
		String encoded;
		// an encoded entry is recognised by its trailing '='
		while (!(encoded = java.util.Base64.getEncoder().encodeToString((address + query).getBytes())).endsWith("=")) {
			query += query.isEmpty() ? "?" : "a";
		}
		// One plain line and one encoded line; each list entry becomes its own summary row, in
		// file order.
		Files.write(new File(dir, "list.txt").toPath(), (address + "\n" + encoded + "\n").getBytes());
		String[][] rows = run(setup(param("03011", "addrtype", 1, "filename", "list.txt")));
		assertEquals(2, rows.length);
		assertEquals(address, rows[0][16]);
		// The second row shows the decoded address, query included.
		assertEquals(address + query, rows[1][16]);
		assertEquals("100%", rows[1][SUCCESS_RATE]);
	}

	/** Starts a long download and returns once bytes flow. */
	private HttpActivity transferring(Object... keysAndValues) throws Exception {
		JSONObject param = param("03011", keysAndValues);
		// small reads keep the transfer slow
		param.getJSONObject("taskitempara").put("filename", base + "/big.bin").put("buffersize", 16);
		HttpActivity a = setup(param);
		a.executeTest();
		// Waiting until bytes flow makes the stop or timeout hit an active transfer rather than
		// the setup.
		waitFor(() -> DownloadManager.getInstance().isTransferring(), 20000);
		return a;
	}

	@Test
	public void stopTaskEndsTheRunWith1171Or1170() throws Exception {
		HttpActivity a = transferring();
		// stopTask() with no argument ends the run with business code 1171, while stopTask(1)
		// below gives 1170.
		a.stopTask();
		String[][] rows = finish(a);
		assertEquals(1, rows.length);
		assertEquals("0%", rows[0][SUCCESS_RATE]);
		assertEquals("1171", rows[0][BUSINESS]);
		a.teardown4test();

		a = transferring();
		a.stopTask(1);
		rows = finish(a);
		assertEquals("1170", rows[0][BUSINESS]);
		a.teardown4test();

		// stopped during the wait before the first run: no run is reported, the final KPI still is
		a = setup(param("03011", "waittimer_beforetest", 2));
		a.executeTest();
		a.stopTask();
		assertEquals(0, finish(a).length);
		assertTrue(a.obtainFinalKPI().startsWith("0(MB)$0.0(Mbps)$0(ms)$0(%)$"));
	}

	@Test
	public void reportsAreHandedOnceAndWrittenToTheirFiles() throws Exception {
		// runtime 2 makes two runs, and so two summary rows.
		HttpActivity a = setup(param("03011", "runtime", 2));
		List summary = java.util.Arrays.asList(run(a));
		assertEquals(2, summary.size());
		// Each report list is handed out once: finish already took the summary rows, so a second
		// call is empty, and the same holds for the detail records.
		assertTrue(a.obtainSummaryReportInfo().isEmpty());
		List detail = a.obtainDetailReportInfo();
		assertFalse(detail.isEmpty());
		assertTrue(a.obtainDetailReportInfo().isEmpty());

		String summaryFile = new String(Files.readAllBytes(new File(dir, "summary.csv").toPath()));
		// Every written row must have as many columns as the summary file's header line.
		int columns = summaryFile.substring(0, summaryFile.indexOf('\n')).split(",").length;
		for (Object row : summary) {
			assertTrue(summaryFile.contains(String.join(",", (String[]) row)));
			assertEquals(columns, ((String[]) row).length);
		}
		String detailFile = new String(Files.readAllBytes(new File(dir, "detail.csv").toPath()));
		assertTrue(summaryFile.startsWith("time,") && detailFile.startsWith("time,speed(Mbps)"));
		for (Object record : detail) {
			assertTrue(detailFile.contains((String) record));
		}
	}

	/**
	 * Looks among all live threads of the JVM for an InitHandlerThread, the thread teardown4test
	 * is expected to end.
	 */
	private static boolean handlerThreadAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t instanceof InitHandlerThread && t.isAlive());
	}

	@Test
	public void teardownEndsTheHandlerThreadAndSetupStartsAgain() throws Exception {
		run(setup(param("03011")));
		activity.teardown4test();
		// The handler thread's end is awaited for up to 5 s after teardown4test, before setting up
		// again.
		waitFor(() -> !handlerThreadAlive(), 5000);

		String[][] rows = run(setup(param("03011")));
		assertEquals("100%", rows[0][SUCCESS_RATE]);
		assertTrue(activity.obtainFinalKPI().startsWith("5(MB)$"));
	}

	@Test
	public void addressAndSuccessRateRules() {
		// isIP and getSuccessRate are called without any setup.
		HttpActivity a = new HttpActivity();
		// A dotted four-part host, with or without scheme and port, is accepted and stored in
		// buTestURL; a first part of 0, a name or only three parts are not.
		assertTrue(a.isIP("http://192.168.1.20:8080/a.bin"));
		assertEquals("192.168.1.20", a.buTestURL);
		assertTrue(a.isIP("/10.0.0.1/a.bin"));
		assertFalse(a.isIP("0.1.2.3/a.bin"));
		assertFalse(a.isIP("https://example.com/a.bin"));
		assertFalse(a.isIP("1.2.3"));

		// The expected rates fit a truncated percentage: 3 with 1 gives 2 of 3, which is 66.7%,
		// shown as 66%.
		assertEquals("66%", a.getSuccessRate(3, 1));
		assertEquals("100%", a.getSuccessRate(4, 0));
	}

	@Test
	public void timeoutsEndTheRunWith1170And2301() throws Exception {
		// timeout sets the total limit and singleurltimeout the per-URL one (getTotalTimeout and
		// getUrlTimeout above), both 1 s here; either one ends the run with 1170 and 2301.
		String[][] rows = finish(transferring("timeout", 1));
		assertEquals("1170", rows[0][BUSINESS]);
		assertEquals("2301", rows[0][TEST]);
		activity.teardown4test();

		rows = finish(transferring("singleurltimeout", 1));
		assertEquals("1170", rows[0][BUSINESS]);
		assertEquals("2301", rows[0][TEST]);
	}

	@Test
	public void noNetworkEndsTheTestWith2010() throws Exception {
		// Robolectric's connectivity shadow is told there is no active network before setup.
		Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		HttpActivity a = setup(param("03011"));
		a.executeTest();
		// With no network, executeTest finishes the test before returning, so no wait is needed;
		// testProcess becomes 2010 and checkStatus2 lists a single message.
		assertTrue(a.isTestFinish());
		assertEquals("2010", HttpActivity.testProcess);
		assertEquals("[Network unavailable]", a.checkStatus2().toString());
	}

	@Test
	public void missingFileFailsTheRunWith1130() throws Exception {
		// The server answers 404 for a missing file; the run fails with business code 1130 and a
		// zero final KPI.
		String[][] rows = run(setup(param("03011", "filename", base + "/none.bin")));
		assertEquals("0%", rows[0][SUCCESS_RATE]);
		assertEquals("1130", rows[0][BUSINESS]);
		assertTrue(activity.obtainFinalKPI().startsWith("0(MB)$0.0(Mbps)$"));
	}
}
