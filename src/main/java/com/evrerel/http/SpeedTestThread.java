/*
 * Runs an HTTP upload or download speed test on a worker thread, over every address in
 * HttpActivity.upOrDownFileList and activity.runTime runs per address. Each run first resolves the
 * real transfer address. A UrlFetcher reports back through setUrl and onCloudFileSize while the
 * thread polls fileURL, and a random local address is used when the fetcher returns "failed". The
 * run then starts DownloadManager and samples speed once a second until all worker threads finish
 * or a timeout fires. Afterwards it judges success and writes the per-run log, KPI record and
 * detail row. Counters such as successTime, executTime and addSpeed, and totals kept on the
 * activity, build up across runs and feed the closing summary from getMessage, fillKPIString and
 * getHttpTotalRawCapability. The DownloadManager singleton and the activity's per-run fields are
 * reset after each run, and activity.isFinish is set in the finally block on every path.
 */
package com.evrerel.http;

import device.DeviceInfo;

import android.net.TrafficStats;
import android.os.Message;

import com.evrerel.http.model.ResultRecord;
import com.evrerel.http.download.DownloadManager;
import com.evrerel.http.download.UrlCallback;
import com.evrerel.http.download.UrlFetcher;
import com.evrerel.http.util.JsonUtil;
import com.evrerel.http.util.Logger;
import com.evrerel.http.util.NetworkUtil;
import com.evrerel.http.util.TestConfig;
import com.evrerel.http.util.UrlDecoder;

import java.net.InetAddress;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

/**
 * Implements UrlCallback so that a UrlFetcher running on its own thread can hand the resolved
 * address and the cloud file size back to this object while run() waits on fileURL.
 */
class SpeedTestThread extends Thread implements UrlCallback {
	/**
	 * Cloud-reported size in bytes. It stays 0 until onCloudFileSize parses a value, and a 0
	 * disables the 10% check in run().
	 */
	private long fileSize  = 0L;
	/**
	 * Holds configuration, handlers and running totals shared with the UI side; run() reads its
	 * settings and writes per-run and cumulative values into it.
	 */
	final HttpActivity activity;
	/**
	 * Address produced by the latest fetch, saved before fetchUploadUrl replaces fileURL; the
	 * detail row shows a language message instead when it is null.
	 */
	String resolveUrl = "";
	/**
	 * Number of successful runs across all addresses; it is the divisor for every addSpeed
	 * average, and while it is 0 those averages are printed as "0.0".
	 */
	private int successTime = 0;
	/**
	 * Counted before the address fetch and decremented for a dropped run, so it is the number of runs
	 * reported on.
	 */
	private int executTime = 0; 
	/**
	 * Sum of the average speeds of successful runs only, in the activity's unit.
	 */
	private double addSpeed = 0.0;
	/**
	 * Written by the fetcher thread through setUrl and polled by this thread, hence volatile. Null
	 * means "not yet resolved", so it is cleared after every run and every address, or the next
	 * fetch's wait loop would end at once on a stale value.
	 */
	private volatile String fileURL;
	/**
	 * For upload this is the original list entry, and its last path segment becomes the report
	 * file name; download sets it to "--".
	 */
	String currentURL;
	/**
	 * Latest summary text from getMessage; a null at the end of run() means no run got that far.
	 */
	private String buadDialogContent;
	private String delayAverage;
    private String testSuccess ;
	private String speedCurrent ;
	/**
	 * Latest ResultRecord built for task type 0; each one is also kept in recordList.
	 */
	private ResultRecord record;
	/**
	 * IP of the test address for the current run, or "--" when it is empty or the lookup fails.
	 */
	private String ipAddr = "";
	/**
	 * One "url0=equal=<address>url1=equal=<ip>" entry per finished run, joined into the final KPI
	 * when the test mode is "1" or "2".
	 */
	private ArrayList<String> localURLResult = new ArrayList<String>();
	/**
	 * ResultRecords from task-type-0 runs, serialized as the reslist part of the final KPI.
	 */
	private ArrayList<ResultRecord> recordList = new ArrayList<ResultRecord>();

	SpeedTestThread(HttpActivity activity) {
		super();
		this.activity = activity;
	}

	// 当前下载量/上传量的百分比
	private String getCurrentProgress(int speedType, int fileSize) {
		String upOrdown = null;
		if (speedType == 0) {
			String currentProgress = (activity.dfOneZero.format(DownloadManager.getInstance().getDownloadedBytes() * 100d/ (fileSize )))+"%";
			if (DownloadManager.getInstance().getDownloadedBytes() >= (fileSize )) {
				currentProgress = "99.9%";
				DownloadManager.getInstance().setSuccess(true);
			}else {
				DownloadManager.getInstance().setSuccess(false);
				if ("100.0%".equals(currentProgress)) {
					currentProgress = "99.9%";
				}
			}
			// run() strips '%' from this string and parses whatever follows the last ':', so the
			// prefix and number must keep that shape.
			upOrdown = HttpActivity.getLanguage("yi_xzl")+currentProgress;
		} else {
			String currentProgress = (activity.dfOneZero.format(DownloadManager.getInstance().getUploadedBytes() * 100d
					/ (TestConfig.getUploadFactor()* fileSize))) + "%";
			if (DownloadManager.getInstance().getUploadedBytes() >= (TestConfig.getUploadFactor()* fileSize)) {
				currentProgress = "99.9%";
				DownloadManager.getInstance().setSuccess(true);
			}else {
				DownloadManager.getInstance().setSuccess(false);
				if ("100.0%".equals(currentProgress)) {
					currentProgress = "99.9%";
				}
			}
			upOrdown = HttpActivity.getLanguage("yi_scl")+currentProgress;
		}
		return upOrdown;
	}
	
	
	/**
	 * Builds the running summary line after each run: total size, run count, success rate, average
	 * delay and the average of successful speeds. It also stores the values used by the final
	 * report.
	 */
	private String getMessage(int runtimeIteration, int success, String averageSpeed, double runSize, long totalDelay, String maxSpeed, int threads) {
		
		// For download both parts are bytes, divided by 1048576 to get MB, e.g. 3,145,728 bytes
		// gives 3.000. For upload, totalSendBytes and runSize are already MB (both are added as MB
		// in run()).
		double totalSize = activity.totalSendBytes + runSize;
		if (activity.requestType != 1) {
			totalSize = totalSize / (1024.0 * 1024.0);
		}
		String uploadStr = activity.df33.format(totalSize) + "MB";
		StringBuilder msg = new StringBuilder();
		// Download reports the plain run count. Upload multiplies the count and the size by
		// threads; 3 runs with 4 threads give 12, and the size is parsed back from its formatted
		// text before being multiplied.
		if(activity.requestType == 0){
			msg.append(HttpActivity.getLanguage("yi_log_26",runtimeIteration));
			msg.append(HttpActivity.getLanguage("yi_log_28",uploadStr)+",");
		}else{
			msg.append(HttpActivity.getLanguage("yi_log_27",runtimeIteration*threads));
			msg.append(HttpActivity.getLanguage("yi_log_28",Double.parseDouble(uploadStr.replace("MB", ""))*threads)+"MB,");
		}
		String successRate = "";
		// With zero runs the rate is "0%" directly, without calling getSuccessRate; otherwise that
		// method gets the run count and the failure count.
		if(runtimeIteration > 0){
			successRate = activity.getSuccessRate(runtimeIteration, runtimeIteration - success);
			
		}else{
			successRate = "0%";
		}
		// Divides by 1 when there are no runs. The long division truncates, so 451 ms over 3 runs
		// gives "150ms".
		int time_s = runtimeIteration == 0 ? 1: runtimeIteration;
		String waitTimeMS = totalDelay / time_s + "ms";
		msg.append(HttpActivity.getLanguage("yi_log_23",successRate) + ",").append(HttpActivity.getLanguage("yi_log_24",waitTimeMS) + ",")
				.append(HttpActivity.getLanguage("yi_log_25",averageSpeed+activity.unit));
		
		
		// These three fields feed the final summary at the end of run(). When no run reaches this
		// method, run() calls it once with zeros before that summary.
		delayAverage = waitTimeMS;
		testSuccess = successRate;
		speedCurrent = maxSpeed;
		
		
		return msg.toString();
	}
		
	
	
	// 组装KPI的第一行日志
	private String fillKPIString(String speedAverageCurrent, String delayAverageTime, String testSuccess) {
		String uploadStr;

		StringBuilder msg = new StringBuilder();
 
		double totalSize = activity.totalSendBytes / (1024.0 * 1024.0);
		uploadStr = activity.df33.format(totalSize) + "(MB)";

		msg.append("|").append(uploadStr).append("$");
		msg.append(activity.totaldelayTime).append("(ms)")
				.append("$");
		msg.append(activity.totalRunTime / 1000).append("(s)")
				.append("$");
		msg.append(successTime != 0 ? (activity.df.format(addSpeed / successTime)) : "0.0").append("(" + activity.unit + ")").append("$");
		msg.append((TestConfig.getTaskType() == 0 ? 1 : 0)).append("$");

		msg.append(activity.isSuccessForKpi).append("$");
		// Planned runs, not executed ones: 3 runs per address over 2 addresses gives 6 even if the
		// test stopped early.
		msg.append(TestConfig.getRunTimes()* HttpActivity.upOrDownFileList.size()).append("$");
		msg.append(activity.downloadAddressForKPI).append("$");//下载地址
		
		msg.append(speedAverageCurrent).append("$");
		msg.append(delayAverageTime).append("$");
		msg.append(testSuccess);
		msg.append("|kpi");
		return msg.toString();
	}

	/**
	 * When the configured upload URL lacks "getCtpHTTPUrl" it is used as is, with "--" when empty;
	 * otherwise a UrlFetcher resolves it. Whatever is resolved goes only to TestConfig's test URL
	 * and resolveUrl. The transfer address and currentURL always become the url argument at the
	 * end.
	 */
	public void fetchUploadUrl(String url) throws InterruptedException {
		String getCtpHTTP_url = TestConfig.getUploadUrl();
		if (!getCtpHTTP_url.contains("getCtpHTTPUrl")) {
			Logger.log("111--", "请求地址不包含getCtpHTTPUrl,使用默认地址："+ url);
			if ("".equals(getCtpHTTP_url)) {
				getCtpHTTP_url = "--";
			}
			HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_9", getCtpHTTP_url), false,2);
			TestConfig.setTestUrl(getCtpHTTP_url);
			this.fileURL = getCtpHTTP_url;
		}else {
			HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_10", getCtpHTTP_url), false,2);
			HttpActivity.sendLog(HttpActivity.getLanguage("yi_kshqsclj"), false,2);
			UrlFetcher urlFetcher = new UrlFetcher(getCtpHTTP_url, this);
			urlFetcher.start();
			
			// Polls every 100 ms and ends only when the fetcher delivers a value or islocalFinish
			// is set; in the second case fileURL may still be null.
			while (fileURL == null) {
				if (!activity.islocalFinish) {
					Thread.sleep(100);
				}else {
					break;
				}
			}
			
			// "failed" from the fetcher switches to a random entry of localFileList. With no local
			// entries the address and the test URL become null. Both branches set the same
			// testProcess code.
			if ("failed".equals(fileURL)) {
				Logger.log("111--", "地址获取失败，请求url中包含failed，从本地随机获取地址");
				HttpActivity.sendLog(HttpActivity.getLanguage("yi_scljhqsb"), false,2);
				if ((HttpActivity.localFileList != null) && (HttpActivity.localFileList.size() > 0)) {
					// Picks a uniform random index in 0..size-1.
					String localUrl = (String) HttpActivity.localFileList.get(new Random().nextInt(HttpActivity.localFileList.size()));
					HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_11", localUrl), false,2);
					TestConfig.setTestUrl(localUrl);
					this.fileURL = localUrl;
					Logger.log("111--", "从本地列表随机上传地址，url：" + this.fileURL);
				} else {
					Logger.log("111--", "本地没有随机地址");
					HttpActivity.sendLog(HttpActivity.getLanguage("yi_bdwsjscljsb"), false,2);
					this.fileURL = null;
					TestConfig.setTestUrl(null);
				}
				HttpActivity.testProcess = "2104";
			} else {
				Logger.log("111--", "上传地址获成功，url：" + this.fileURL);
				HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_12", this.fileURL), false,2);
				TestConfig.setTestUrl(this.fileURL);
			}
		}
		resolveUrl=fileURL;
		this.fileURL = url;
		this.currentURL = url;
	}

	/**
	 * Resolves the address the download will actually use. A plain address is taken directly; one
	 * containing "getCtpHTTPUrl" is resolved through UrlFetcher, with the same wait and
	 * local-fallback rules as upload.
	 */
	public void fetchDownloadUrl(String originalUrl)
			throws InterruptedException {
		if (!originalUrl.contains("getCtpHTTPUrl")) {
			this.fileURL=originalUrl;
			Logger.log("111--", "请求地址不包含getCtpHTTPUrl,使用默认地址下载URL："+ originalUrl);
		} else {
			Logger.log("111--", "开始从云平台获取真实的下载地址， 网络类型："+ NetworkUtil.getNetworkType(activity.mContext) + "请求url: " + originalUrl);
			HttpActivity.sendLog(HttpActivity.getLanguage("yi_kshqwjxzlj"), false,2);
			UrlFetcher urlFetcher = new UrlFetcher(originalUrl,this);
			urlFetcher.start();

			while (fileURL == null) {
				if (!activity.islocalFinish) {
					Thread.sleep(100);
				} else {
					break;
				}
			}
			// On "failed" a random local address replaces it, or null when localFileList is empty;
			// null then reaches TestConfig and the KPI address list.
			if ("failed".equals(fileURL)) {
				Logger.log("111--", "地址获取失败，请求url中包含failed，从本地随机地址");
				HttpActivity.sendLog(HttpActivity.getLanguage("yi_wjxzljhqsb") + "\r\n", false,2);
				if ((HttpActivity.localFileList != null)&& (HttpActivity.localFileList.size() > 0)) {
					this.fileURL = ((String) HttpActivity.localFileList.get(new Random().nextInt(HttpActivity.localFileList.size())));
					HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_7", this.fileURL) + "\r\n", false,2);
					Logger.log("111--", "从本地列表随机下载地址，url：" + this.fileURL);
				} else {
					Logger.log("111--", "本地没有随机地址");
					HttpActivity.sendLog(HttpActivity.getLanguage("yi_bdwsjxzdzsb")+ "\r\n", false,2);
					this.fileURL = null;
				}
				HttpActivity.testProcess = "2104";
			} else {
				Logger.log("111--", "地址获成功，url：" + this.fileURL);
				HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_8", this.fileURL), false,2);
			}
		}
		TestConfig.setTestUrl(this.fileURL);
		resolveUrl=fileURL;
		// Addresses build up comma-separated across runs, e.g. "a" then "a,b"; this relies on the
		// field starting as "" rather than null.
		if (activity.downloadAddressForKPI.equals("")) {
			activity.downloadAddressForKPI = this.fileURL;
		} else {
			activity.downloadAddressForKPI = activity.downloadAddressForKPI + "," + this.fileURL;
		}
		// Download report lines use activity.filename, so currentURL is only a placeholder here.
		this.currentURL = "--";
	}

	@Override
	public void setUrl(String url) {
		this.fileURL = url;
	}

	@Override
	public void onCloudFileSize(String cloudFileSize) {
		try {
			Logger.log("111--","云平台获取文件大小返回的值" + cloudFileSize);
			if (!cloudFileSize.equals("failed")
					&& !"".equals(cloudFileSize)
					&& !cloudFileSize.toLowerCase().equals("null")) {
				fileSize = Long.parseLong(cloudFileSize.replace(",", "").replace(".", "").trim());
			}
		} catch (Exception e) {
			Logger.log("111--", "云平台获取文件大小转义出现问题"	+ e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// The Thread was built without a Runnable, so Thread.run does nothing here.
		super.run();
		try {
			long testStartTime = System.currentTimeMillis();
			Logger.log("111--", "进入执行线程，执行次数为：" + this.activity.runTime + "次");
			HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_4",HttpActivity.upOrDownFileList.size(),this.activity.threadNum,this.activity.runTime), false,2);	
			// Rebuilt on each test with the decoded addresses, in list order.
			HttpActivity.decodeUpOrDownFileList = new ArrayList<String>();
			// Header section first; a SUMMARYTITLE section follows each reported run and the
			// RECORD section closes the test.
			activity.mDetail.writeSection(activity.HEADER, TestConfig.isMbpsUnit());
			fileLoop:
			for (int j = 0; j < HttpActivity.upOrDownFileList.size(); j++) {
				String str = (String) HttpActivity.upOrDownFileList.get(j);// 测试地址
				this.activity.httpProgessStateInfo.setTestUrl(str);
				activity.httpProgressScheduleInfo.setUrlIndex(j + 1);
				// islocalFinish is the stop request. It is checked before each address, in the run
				// loop condition and again right after the address fetch.
				if(activity.islocalFinish){
					break;
				}
				// A total timeout of 0 disables the check. Otherwise the time in ms since
				// testStartTime is checked here, after the address fetch, and inside the sampling
				// loop.
				if (TestConfig.getTotalTimeout() != 0) {
					long endTime = System.currentTimeMillis();
					long totalTime = (endTime - testStartTime);
					if (totalTime > TestConfig.getTotalTimeout()) {
						HttpActivity.businessProcess = "1170";
						HttpActivity.testProcess = "2301";
						Logger.log("111--", "能力内部整体超时停止:");
						break;
					}
				}
				// The inner if is the whole body of the outer one: addresses ending in "=" pass
				// through UrlDecoder unless they contain that fixed fragment.
				if (str.endsWith("=")) 
					if (!str.contains("117.136")) {
						str = UrlDecoder.decode(str);
					}
				HttpActivity.decodeUpOrDownFileList.add(str);
				HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_5",str),false,2);
				double maxSpeed = 0.00d;
				int i = 1;
				// Runs continue until DownloadManager is stopped, runTime runs are done, or a stop
				// is requested; i only advances at the end of a completed run.
				while (!DownloadManager.getInstance().isStopped()
						&& i <= this.activity.runTime
						&& !activity.islocalFinish) {
					// Taken before the start delay and the fetch, so the per-URL timeout also
					// counts both of them.
					long startTimesTime = System.currentTimeMillis();
					try {
						// getStartDelay is in seconds, e.g. 2 waits 2,000 ms.
						Thread.sleep(TestConfig.getStartDelay() * 1000);
					} catch (Exception execption) {
						execption.printStackTrace();
					}
					Logger.log("111--", HttpActivity.getLanguage("yi_log_6", i));
					this.activity.httpProgessStateInfo.setTesting(true);
					activity.httpProgressScheduleInfo.setRunIndex(i);
					HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_6", i),false,2);
					executTime++;
					if (this.activity.requestType == 0) {
						fetchDownloadUrl(str);// 取真实的下载地址
					} else {
						fetchUploadUrl(str);
					}
					// If islocalFinish was set during the fetch, the else branch below clears fileURL
					// and leaves this URL's runs.
					if (!activity.islocalFinish) {
						if (TestConfig.getTotalTimeout() != 0) {
							long endTime = System.currentTimeMillis();
							long totalTime = (endTime - testStartTime);// 总时间
							if (totalTime > TestConfig.getTotalTimeout()) {
								HttpActivity.businessProcess = "1170";
								HttpActivity.testProcess = "2301";
								Logger.log("111--", "能力内部整体超时停止:");
								// Breaking fileLoop skips the per-URL cleanup after the runs and goes
								// straight to the final report.
								break fileLoop;
							}
						}

						Logger.log("111--", "开始进入任务线程");
						// The resolved address gets the same "=" decoding rule as the list entry.
						if (this.fileURL != null && this.fileURL.endsWith("=")) 
							if (!fileURL.contains("117.136"))
								fileURL = UrlDecoder.decode(fileURL);
						// Paired with getEndBackTraffic after sampling so that the measurement brackets
						// this transfer.
						this.activity.getStartBackTraffic();
						// Starts this run's worker threads; the loop below watches their finished
						// count.
						DownloadManager.getInstance().startTest(fileURL,this.activity.currTestType, this.activity.threadNum,this.activity.runTime, this.activity.myHandler);
						Logger.log("111--", "开始计算测试指标，测试类型:"+ this.activity.currTestType);
						double runMaxSpeed = 0.0D;
						// Sampling waits until DownloadManager reports a transfer in progress, so
						// the time spent connecting adds no zero samples.
						boolean waitingForTransfer = true;
						double speedSum = 0d;
						long lastTxBytes = 0L;
						double sampleSum = 0.0D;
						// Ends when every worker thread has finished. A timeout break leaves only
						// this loop: the run is still judged and reported, with the timeout codes
						// set.
						while (true) {
							if (DownloadManager.getInstance().getThreadCounter().getFinishedCount() != this.activity.threadNum) {
								if (TestConfig.getTotalTimeout() != 0) {
									long endTime = System.currentTimeMillis();
									long totalTime = (endTime - testStartTime);// 总时间
									if (totalTime > TestConfig.getTotalTimeout()) {
										HttpActivity.businessProcess = "1170";
										HttpActivity.testProcess = "2301";
										Logger.log("111--", "能力内部整体超时停止:");
										break;
									}
								}
								// Per-URL limit in ms, measured from startTimesTime for this run
								// only; 0 disables it.
								if (TestConfig.getUrlTimeout() != 0) {
									long endTime = System.currentTimeMillis();
									long totalTime = (endTime - startTimesTime);// 单个url超时时间
									if (totalTime > TestConfig.getUrlTimeout()) {
										HttpActivity.businessProcess = "1170";
										HttpActivity.testProcess = "2301";
										Logger.log("111--", "能力内部单个url超时停止:");
										break;
									}
								}
								if (waitingForTransfer && 
										DownloadManager.getInstance().isTransferring()) {									
									waitingForTransfer = false;
									// Upload speed comes from the app UID's transmit counter, so
									// the baseline is captured when transfer starts.
									if (this.activity.requestType == 1)
										lastTxBytes = TrafficStats.getUidTxBytes(this.activity.appUid);
								}
								if (!waitingForTransfer &&
										DownloadManager.getInstance().isTransferring()) {
									try {
										// Each sample follows a one-second sleep, so a sample is a
										// per-second rate.
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
									}
									Double sampleSpeed = DownloadManager.getInstance().getCurrentSpeed();
									if (this.activity.requestType == 1) {
										// The byte delta over that second becomes Mbit: 1,310,720
										// bytes × 8 / 1,048,576 gives 10.0. The delta is also
										// passed to DownloadManager as interval bytes.
										long txSpeed = TrafficStats.getUidTxBytes(this.activity.appUid) - lastTxBytes;
										sampleSpeed = txSpeed * 8.0 / 1.048576E06;
										lastTxBytes = TrafficStats.getUidTxBytes(this.activity.appUid);
										DownloadManager.getInstance().setIntervalBytes(txSpeed);
									}
									if (!TestConfig.isMbpsUnit()) {
										// Kbps mode scales Mbps by 1024, e.g. 10 becomes 10240.
										sampleSpeed = sampleSpeed * 1024.0;
									}
									// Also updates DownloadManager's success flag, which the
									// judgment after sampling reads.
									String currentProgress = getCurrentProgress(this.activity.requestType, this.activity.fileLength);

									long elapsedMillis = 0L;
									// Elapsed time stays 0 until the activity records a transfer
									// start time.
									if (this.activity.singleStartTestTime != 0L) {
										elapsedMillis = System.currentTimeMillis()
												- this.activity.singleStartTestTime;
									}
									this.activity.httpProgessStateInfo.setElapsedTime(String.valueOf(elapsedMillis));
									this.activity.httpProgessStateInfo.setCurrentSpeed(this.activity.df.format(sampleSpeed) + this.activity.unit);
							        this.activity.httpProgressScheduleInfo.setCurrentSpeed(this.activity.df33.format(sampleSpeed));
									String logMessage = HttpActivity.getLanguage("yi_log_13",
											this.activity.df.format(sampleSpeed)+ this.activity.unit,
											elapsedMillis, currentProgress);

									HttpActivity.sendLog(logMessage,true,2);
									String[] percentParts = currentProgress.replace("%","").split(":");
									double percent = Double.parseDouble(percentParts[percentParts.length-1]);
									this.activity.httpProgressScheduleInfo.setPercent(percent);
									this.activity.httpProgressScheduleInfo.setElapsedTime(elapsedMillis);
									this.activity.httpProgressScheduleInfo.setTransferred(DownloadManager.getInstance().getDownloadedBytes(),this.activity.fileLength);
									HttpActivity.sendLog(this.activity.httpProgressScheduleInfo.toString(),false,0);

									// Latest progress snapshot, cleared once the run has been
									// reported.
									DownloadManager.progressKpi = this.activity.httpProgressScheduleInfo.getProgressInfo();
									
									// maxSpeed is kept across all runs of this URL, while
									// runMaxSpeed covers this run only.
									if (sampleSpeed > maxSpeed)
										maxSpeed = sampleSpeed;
									if (sampleSpeed > runMaxSpeed) {
										runMaxSpeed = sampleSpeed;
									}
									// speedSum is the sum of per-second samples. Divided by
									// elapsed seconds after the run it gives the run's average, e.g. 8,
									// 10 and 12 over 3.0 s give 10.0.
									speedSum += sampleSpeed;
									sampleSum = sampleSpeed + sampleSum;
									// Sends the sample to handRun with message code 11, wrapped in
									// a Double array.
									Message msg = this.activity.handRun
											.obtainMessage(
													11,
													new Double[] { sampleSpeed });
									this.activity.handRun.sendMessage(msg);
								}

							} else {
								break;
							}
						}
						// Closes the traffic measurement opened before startTest.
						this.activity.getEndBackTraffic();
						Logger.log("111--", "跳出速率循环停止线程数"
								+ DownloadManager.getInstance().getThreadCounter().getFinishedCount());

						long t = System.currentTimeMillis();

						// 等待线程结束，最多等待10秒
						while (true) {
							long t1 = System.currentTimeMillis();
							if (DownloadManager.getInstance().isAllFinished()) {
								sleep(111L);
								DownloadManager.getInstance().stopThreads();
								DownloadManager.getInstance().getThreadCounter().reset();									
								break;
							}
							if (t1 - t > 10000)
							{
								DownloadManager.getInstance().stopThreads();
								DownloadManager.getInstance().getThreadCounter().reset();
								break;
							}
						}
				

						Logger.log("111--", "第" + i + "测试结束,开始判断测试是否成功");
						// Without a recorded start time elapsedSeconds stays 0 and elapsedTime
						// falls back to 1,000 ms.
						double elapsedSeconds = 0.0d;
						long elapsedTime = 0L;
						if (this.activity.singleStartTestTime != 0L) {
							elapsedSeconds = (System.currentTimeMillis() - this.activity.singleStartTestTime)/1000.0D;
						}
						if (this.activity.singleStartTestTime != 0L) {
							elapsedTime = System.currentTimeMillis()- this.activity.singleStartTestTime;
						}else{
							elapsedTime = 1000;						
						}

						boolean testResult = false;						
						// A nonzero byte count reaching fileLength also marks success. Nothing
						// here clears the flag, so a success set earlier by getCurrentProgress
						// still counts.
						if (DownloadManager.getInstance().getDownloadedBytes() != 0 && DownloadManager.getInstance().getDownloadedBytes() >= this.activity.fileLength) {							
							DownloadManager.getInstance().setSuccess(true);
						}
						Logger.log("111--", "验证成功失败时的下载量:"+ DownloadManager.getInstance().getDownloadedBytes());
						Logger.log("111--", "验证成功失败时的标识:"+ DownloadManager.getInstance().isSuccess());
						if (!DownloadManager.getInstance().isSuccess()) {
							Logger.log("111--", "第" + i + "次测试失败 ");
							HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_14", this.activity.threadNum),true,2);
							testResult = false;
						} else {
							Logger.log("111--", "第" + i + "次测试成功 ");
							this.activity.isSuccessForKpi = "success";
							successTime = successTime + 1;
							if (this.activity.requestType == 0) {
								HttpActivity.sendLog(HttpActivity.getLanguage("yi_wjxzwc"), false,2);
								testResult = true;
							} else {
								HttpActivity.sendLog(HttpActivity.getLanguage("yi_wjsccg"), false,2);
								testResult = true;
							}
						}
						// 成功但未采集到速率时，按总字节数补算
						if (testResult && (speedSum < 0.001d)) {
							if (!TestConfig.isMbpsUnit()) {
								// When no sample was taken, sampleSum is 0, so this yields the total
								// in Kbit or Mbit, e.g. 5,242,880 bytes gives 40 Mbit.
								speedSum = DownloadManager.getInstance().getTotalBytes() * 8L / 1024.0D - sampleSum;
							} else {
								speedSum = DownloadManager.getInstance().getTotalBytes() * 8L / 1.048576E06 - sampleSum;
							}
							if (speedSum > maxSpeed)
								maxSpeed = speedSum;
							Message msg = this.activity.handRun.obtainMessage(11,new Double[] { Double.valueOf(speedSum) });
							this.activity.handRun.sendMessage(msg);
							runMaxSpeed = speedSum;
						}

						// Adds a blank separator only when log lines already exist.
						if (TestConfig.logLines != null && TestConfig.logLines.size() != 0) {
							TestConfig.logLines.add("\r\n");
						}
						HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_15",i),false,2);
						HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_16",elapsedTime),false,2);
						this.activity.totalRunTime += elapsedTime;
						double averageSpeed;
						// Average over elapsed seconds. With no start time the raw sum is used as
						// the average.
						if (elapsedSeconds == 0d) {
							averageSpeed = speedSum;
						} else
							averageSpeed = speedSum / elapsedSeconds;
						String maxSpeedText = this.activity.df.format(runMaxSpeed);
						String averageSpeedText = this.activity.df.format(averageSpeed);
						if (testResult) {
							// Only successful runs are added, and the sum is averaged over
							// successTime here, in fillKPIString and in getHttpTotalRawCapability.
							addSpeed = averageSpeed + addSpeed;
						}
						HttpActivity.sendLog(HttpActivity.getLanguage("yi_log_17", averageSpeedText+activity.unit),false,2);
						// Running average of successful runs, e.g. 10.0 and 14.0 give 12.0.
						String addSpeedAverage = "0.0";
						if (successTime != 0) {
							addSpeedAverage = (activity.df.format(addSpeed / successTime));
						}
						
						// A run that was stopped, failed, and is not written to the report is not
						// counted. The same condition below takes its size and ping back out of
						// the totals.
						if(DownloadManager.getInstance().isStopped() && !this.activity.isWriteReport && !testResult){
							executTime--;
						}
						
						// Successful runs report the file length in MB. Failed runs estimate their
						// size as speedSum / 8, e.g. 24 gives 3.
						double fileLengthMB = this.activity.fileLength / (1024.0 * 1024.0);
						String runSizeMB;
						if (testResult) {
							runSizeMB = activity.df33.format(fileLengthMB);
						} else {
							runSizeMB = activity.df33.format(speedSum / 8d);
						}
						double downloadSize = 0;
						// Upload sizes are MB taken from runSizeMB; download sizes are bytes from
						// singleFileUpOrDownBytes, matching the units getMessage expects.
						if (this.activity.requestType == 1) {
							downloadSize = Double .parseDouble(runSizeMB);
						} else {
							downloadSize = this.activity.singleFileUpOrDownBytes();
						}
						
						if(DownloadManager.getInstance().isStopped() && !this.activity.isWriteReport && !testResult){						
							// speedSum / 8 is MB. An upload's size is already MB; a download's is
							// bytes, e.g. 16 gives 2 MB, which is 2,097,152 bytes.
							downloadSize -= this.activity.requestType == 1 ? speedSum / 8 : (speedSum / 8) * 1024 * 1024;
							this.activity.totaldelayTime = (this.activity.totaldelayTime - this.activity.singlePing);
						}
								
						// Called before totalSendBytes grows below, so adding downloadSize here
						// yields a total that includes this run.
						buadDialogContent = this.getMessage(executTime, successTime,
								addSpeedAverage, downloadSize,
								this.activity.totaldelayTime,
								maxSpeedText + this.activity.unit,
								this.activity.threadNum);
						// The upload variant takes the thread count, the download variant the
						// elapsed ms; both number the run with executTime.
						String runInfo="";
						if (this.activity.requestType == 1){
							runInfo =this.activity.getSingleTimeRunInfoUpload(executTime,this.activity.fileLength,averageSpeedText+ this.activity.unit,testResult,this.activity.singlePing,this.activity.threadNum);
						}else{
							runInfo =this.activity.getSingleTimeRunInfo(executTime,this.activity.fileLength,averageSpeedText+ this.activity.unit,testResult,this.activity.singlePing,elapsedTime);
						}
						if (this.activity.requestType == 1){
							this.activity.totalSendBytes += Double.parseDouble(runSizeMB);
						}else{
							this.activity.totalSendBytes += this.activity.singleFileUpOrDownBytes();
						}
						// Per-run rate, 100% or 0%. This local and the StringBuilder below shadow
						// the fields of the same names.
						String testSuccess=  testResult?"100%":"0%";
						// "$"-joined single-run KPI: average speed, address, elapsed ms, ping,
						// success, size, max speed.
						StringBuilder record = new StringBuilder();
			           	record.append(averageSpeedText).append("$").append( this.fileURL).append("$").append(elapsedTime).append("$").append(this.activity.singlePing).append("$") 
	 			      .append(testSuccess).append("$").append(runSizeMB).append("$").append(maxSpeedText) ;
														
						// Every run is reported when isWriteReport is set, and only successful
						// runs otherwise. For upload the file name is the last path segment of
						// currentURL, set in fetchUploadUrl. Download uses activity.filename, which is
						// cleared after each write.
						if (this.activity.requestType==0) {
							if(this.activity.isWriteReport){	
								HttpActivity.sendLog("<" + TestConfig.reportTag + ">\n" + runInfo+"\r\n|result" + this.activity.filename+"|filename", false,0);
							    HttpActivity.sendobtainSingleKPI(record.toString());								
								this.activity.filename="";
							}else{
								if(testResult){
									HttpActivity.sendLog("<" + TestConfig.reportTag + ">\n" + runInfo+"\r\n|result" + this.activity.filename+"|filename", false,0);
								    HttpActivity.sendobtainSingleKPI(record.toString());
									this.activity.filename="";
								}
							}
						}else{
							if(this.activity.isWriteReport){
								// lastIndexOf returns -1 when there is no '/', so the whole string
								// is used as the file name.
								HttpActivity.sendLog("<" + TestConfig.reportTag + ">\n" + runInfo+"\r\n|result"+this.currentURL.substring(this.currentURL.lastIndexOf("/")+1)+"|filename", false,0);
							    HttpActivity.sendobtainSingleKPI(record.toString());
							}else{
								if(testResult){
									HttpActivity.sendLog("<" + TestConfig.reportTag + ">\n" + runInfo+"\r\n|result"+this.currentURL.substring(this.currentURL.lastIndexOf("/")+1)+"|filename", false,0);
								    HttpActivity.sendobtainSingleKPI(record.toString());
								}
							}
							
						}

						// Uses the recorded transfer start when present, otherwise the current
						// time, to millisecond precision.
						String dateTime = null;
						if (this.activity.singleStartTestTime != 0L) {
							dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
							        .format(Long.valueOf(this.activity.singleStartTestTime));															        
							
						}else{
							dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
						}
						
						
						long beginReadTime = System.currentTimeMillis();
						
						// 获取测试地址的ip
						try {
							// An IP test address is used as is. Otherwise a fresh DNS lookup runs
							// after networkaddress.cache.ttl is set to 0, which turns off the
							// JVM's positive lookup cache. Any failure gives "--".
							if (this.activity.isIP(TestConfig.getTestAddress())) {
								ipAddr = this.activity.buTestURL;
							} else {
								Security.setProperty("networkaddress.cache.ttl","0");
								InetAddress addr = InetAddress.getByName(this.activity.buTestURL);
								ipAddr = addr.getHostAddress();
							}
							if ("".equals(ipAddr) || ipAddr == null) {
								ipAddr = "--";
							}
						} catch (Exception e) {
							ipAddr ="--"; 
							Logger.log("111--", "获取测试地址的IP出异常：" + e.getMessage());
							e.printStackTrace();
						}
						Logger.log("111--", "获取测试地址的IP 用的时间："+ (System.currentTimeMillis() - beginReadTime));

						// Task type 0 records the resolved fileURL and a ResultRecord; other types
						// record the configured test address. Either way each run adds one entry.
						if (TestConfig.getTaskType() == 0) {
							this.record = new ResultRecord(TestConfig.getTaskName(), "--", "--", TestConfig.getTestAddress(), String.valueOf(this.activity.resourceUrls.size()), JsonUtil.toJsonString(this.activity.resourceUrls), ipAddr);
							recordList.add(this.record);
							localURLResult.add("url0=equal="+fileURL+"url1=equal="+ipAddr);
						}else {
							localURLResult.add("url0=equal="+TestConfig.getTestAddress()+"url1=equal="+ipAddr);
						}
						
						// 云平台返回的文件大小与实际下载量偏差超过10%时记为异常
						if (testResult && str.contains("getCtpHTTPUrl") && fileSize != 0L && this.activity.requestType == 0) {
							Logger.log("111--", "http真实下载量"+ this.activity.fileLength);
							Logger.log("111--", "http云平台返回的文件大小：" + fileSize);
							if (!(fileSize * 0.9 <= this.activity.fileLength)
									|| !(this.activity.fileLength <= fileSize * 1.1)) {
								HttpActivity.businessProcess = "1131";
							}
						}
						
						if (this.activity.requestType == 1){								
							// Upload speed is recomputed as MB × threads × 8 / seconds, e.g. 2.0
							// MB, 4 threads, 4000 ms gives 16.0. This runs after the section KPI
							// and totalSendBytes, so only mDetail gets the scaled values.
							averageSpeedText = this.activity.df.format(Double.parseDouble(runSizeMB) * this.activity.threadNum * 8.0 / (elapsedTime / 1000.0));
							runSizeMB = String.valueOf(Double.parseDouble(runSizeMB) * this.activity.threadNum);
						}
						
						DeviceInfo.collect(3, 1, 5, 36, 32, ipAddr);
						// The detail row uses the per-run values before they are reset below;
						// upload shows the thread-scaled speed and size.
						activity.mDetail.addDetail(
								dateTime,
								this.activity.networkType,
								"HTTP",
								this.activity.testMethod,
								this.activity.singlePing,
								averageSpeedText,
								maxSpeedText,
								Long.toString(elapsedTime),
								testResult?"100%":"0%",
								testResult?1:0,
								testResult?0:1,
								resolveUrl==null? HttpActivity.getLanguage("yi_csdzhqsb"):resolveUrl,
								runSizeMB,
								this.activity.firstPacketTime,
								HttpActivity.businessProcess,
								HttpActivity.testProcess,
								TestConfig.getTestAddress(),
								ipAddr,
								DeviceInfo.getNetworkInfo(),
								DeviceInfo.getSignalInfo(),
								DeviceInfo.getCellInfo(),
								this.activity.back_traffic_str
							);
						Logger.log("111--", "第"+i+"次测试"+(testResult?"成功":"失败")+"，测试类型："+this.activity.testMethod +"，时延："+this.activity.singlePing+"ms"+"，时长："+elapsedTime+"ms"+",下载量："+runSizeMB+"MB"+",速率："+averageSpeedText+"Mbps"+",最大速率："+maxSpeedText+"Mbps");

						// Follows the same rule as the report lines: every run when isWriteReport
						// is set, otherwise successful runs only.
						if(this.activity.isWriteReport){
							this.activity.mDetail.writeSection(
								this.activity.SUMMARYTITLE,
								TestConfig.isMbpsUnit());
						}else{
							if(testResult){
								this.activity.mDetail.writeSection(
										this.activity.SUMMARYTITLE,
										TestConfig.isMbpsUnit());
							}
						}
						// Each run's codes go into bus_pro and test_pro before being reset to
						// "200". The DownloadManager counters and the activity's per-run fields
						// are cleared, and fileURL must be null again for the next fetch.
						i++;
						this.activity.bus_pro.add(HttpActivity.businessProcess);
						this.activity.test_pro.add(HttpActivity.testProcess);
						DownloadManager.getInstance().resetCounters();
						DownloadManager.getInstance().setStopped(false);
						DownloadManager.getInstance().setByteCount(0L);
						DownloadManager.getInstance().bytesOffset = 0L;
						fileURL = null;
						this.activity.singlePing = 0;
						this.activity.singleStartTestTime = 0;
						this.activity.fileLength = 0;
						this.activity.firstPacketTime = 0;
						HttpActivity.businessProcess = "200";
						HttpActivity.testProcess = "200";
						if(DownloadManager.progressKpi != null){
							DownloadManager.progressKpi = null;
						}
					} else {
						// A stop requested during the fetch ends this address's runs and skips the
						// interval sleep.
						fileURL = null;
						break;
					}
					try {
						// Pause between runs, set in seconds.
						Thread.sleep(TestConfig.getInterval() * 1000); // 设置测试间隔
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Per-address cleanup runs after all of that address's runs, but is skipped when a
				// timeout breaks fileLoop.
				this.activity.delayTime = 0;

				DownloadManager.getInstance().release();
				fileURL = null;
			}
			
			if (buadDialogContent == null) {
				buadDialogContent = this.getMessage(0, 0, "0.0", 0, this.activity.totaldelayTime,
						this.activity.df.format(0) + this.activity.unit, this.activity.threadNum);
			}
			// Puts units in parentheses, e.g. "12.5Mbps" becomes "12.5(Mbps)", "150ms" becomes
			// "150(ms)" and "100%" becomes "100(%)".
			String currentSpeed = speedCurrent.replace("Mbps", "(Mbps)")
					.replace("Kbps", "(Kbps)");
			String averageDelay = delayAverage.replace("ms", "(ms)");
			String successRate = testSuccess.replace("%", "(%)");
			
			// The summary from the last run and the KPI line go out together in one log entry.
			HttpActivity.sendLog(buadDialogContent + "\r\n|result"+ this.fillKPIString(currentSpeed, averageDelay, successRate), false,0);
			
			// 总的KPI的日志
			HttpActivity.sendobtainFinalKPI(getHttpTotalRawCapability(currentSpeed, averageDelay, successRate, localURLResult, recordList));
			Logger.log("111--", "发送最后的测试报告信息"+getHttpTotalRawCapability(currentSpeed,
									averageDelay ,
									successRate ,localURLResult,recordList));
			
			this.activity.mDetail.writeSection(activity.RECORD,TestConfig.isMbpsUnit());
			
			DownloadManager.getInstance().release();
			// Cleared only after the final KPI has read them through toParams.
			this.activity.bus_pro.clear();
			this.activity.test_pro.clear();
			Logger.log("111--", "测试报告已全部写完");
		} catch (Exception e) {

			// Any exception skips the remaining addresses and the final report. It is logged, and
			// a "|detailContent" line is added to TestConfig.logLines.
			Logger.log("111--", "下载主线程执行出异常：" + e.getMessage());
			TestConfig.logLines
				.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()) + ",=主线程=" + e.getMessage() + "|detailContent");
			activity.isFinish=true;
			e.printStackTrace();
		} finally {
			// Set on every path so the activity can tell that the test thread has ended.
			this.activity.isFinish=true;
			Logger.log("HTTPCAPACITY", "全部测试完成");
		}
	}
	
	// 组装最终KPI：总量$平均速率$时延$成功率$业务流程码$测试流程码，必要时追加地址与资源列表
	private String getHttpTotalRawCapability(
			String avgSpeed,
			String avgDelay,
			String avgBrowseSuccRate,
			ArrayList urlAfterProcessed,
			ArrayList myObjects) {
		StringBuilder buffer = new StringBuilder();
		// Average of successful runs only, or "0.0" when none succeeded.
		String speedAverage = successTime != 0 ? activity.df.format(addSpeed / successTime) : "0.0";
		double totalSize = activity.totalSendBytes / (1024.0 * 1024.0);
		buffer.append(activity.df33.format(totalSize) + "(MB)").append("$")
				.append(speedAverage).append("(" + activity.unit + ")").append("$")
				.append(avgDelay).append("$")
				.append(avgBrowseSuccRate).append("$")
				.append(toParams(activity.bus_pro)).append("$")
				.append(toParams(activity.test_pro));
		// Only test modes "1" and "2" get the address section: the test URL first, then each run's
		// entry, joined with ";semicolon;".
		if (TestConfig.getTestMode().equals("1")
				|| TestConfig.getTestMode().equals("2")) {
			buffer.append("$");
			buffer.append("path=equal="+TestConfig.getTestUrl());
			for (int h = 0; h < urlAfterProcessed.size(); h++) {
				buffer.append(";semicolon;" + ((String) urlAfterProcessed.get(h)).trim());
			}
			if(TestConfig.getTaskType() == 0){
				try {
					// Backslashes are stripped from the JSON text; if serialization fails the
					// exception is printed and the KPI goes out without reslist.
					buffer.append("$reslist=equal=" + JsonUtil.toJsonArray(myObjects).toString().replace("\\", "").trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return buffer.toString();
	}

	
	/**
	 * 列表中含有"200"时返回"200"，否则返回"-200"
	 */
	private String toParams(List list) {
		// A single "200" anywhere makes the result "200", e.g. ["1170", "200"]. A null or empty
		// list counts as "-200".
		if(list != null && list.size() > 0){
			if(list.contains("200")){
				return "200";
			}else{
				return "-200";
			}
		}
		return "-200";
	}

}
