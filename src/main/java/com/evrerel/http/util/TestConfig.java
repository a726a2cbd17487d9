/*
 * Static settings: parsing code calls the setters and test threads call the getters, while the
 * public fields are read and written directly. setSave, setTempPath, setOutputPath, setPostServer,
 * setTaskItemId and setOutputUrlType write downloadMode, downloadDir, summaryReportPath,
 * uploadUrl, testCode and testMode. Timeouts are stored in seconds and returned in milliseconds.
 * None of these fields are volatile or locked, so values should be set before the test threads
 * start reading them.
 */
package com.evrerel.http.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试参数（静态）。
 * 参数解析和setup4test写入，测试线程读取；同一个值的setter和getter名字不同时，指向同一个字段。
 */
public class TestConfig {

	// ---- 宿主传入的公共字段 ----
	/** 详细报告记录（调用方会clone） */
	public static CopyOnWriteArrayList detailReportList = new CopyOnWriteArrayList();
	/** 概要报告记录（调用方会clone） */
	public static CopyOnWriteArrayList summaryReportList = new CopyOnWriteArrayList();
	public static List logLines = new CopyOnWriteArrayList();
	/**
	 * DownloadManager.recordError appends here and skips the entry when the field is null.
	 */
	public static List errorLog = new CopyOnWriteArrayList();
	public static String reportTag = "HTTP";
	public static String cloudServerIp = "";
	public static String cloudServerPort = "";
	public static String childFileName = "";
	/** 详细报告文件路径 */
	public static String detailReportPath = "";
	public static int versionCode = 0;
	public static int sdkVersionCode = 0;
	public static String packageName = "";
	public static String uid = "";
	public static String probeId = "";
	/** 日志文件路径，为空时只输出到logcat */
	public static String logPath = "";
	public static String testDescription = "";

	// ---- 测试参数 ----
	private static String taskName = "";
	/** 用例编号："03011" 下载，"03010" 上传 */
	private static String testCode = "";
	private static String fileName = "";
	/** 0：直接使用配置的文件名，其他：从文件读取URL列表 */
	private static int addrType = 0;
	/** 读缓冲大小，单位：Byte */
	private static int bufferSize = 8192;
	/** 1：写文件，2：分片队列写文件，其他：只计数 */
	private static int downloadMode = 0;
	private static String uploadUrl = "";
	/** 0：下载，1：上传 */
	private static int requestType = 0;
	/**
	 * Number of workers started per test; getUploadFactor returns the same value.
	 */
	private static int threadNum = 1;
	/**
	 * getRunTime and getRunTimes both return this field.
	 */
	private static int runTime = 1;
	/** 每次测试前等待，单位：秒 */
	private static int startDelay = 0;
	/** 每次测试后等待，单位：秒 */
	private static int interval = 0;
	/** 整体超时，单位：秒，0不限制 */
	private static int totalTimeout = 0;
	/** 单个URL超时，单位：秒，0不限制 */
	private static int urlTimeout = 0;
	/** 1：终止的测试也写报告 */
	private static int writeReportFlag = 0;
	/** "1"或"2"：最终KPI带地址 */
	private static String testMode = "0";
	private static int maxRetries = 0;
	private static boolean mbpsUnit = false;
	/**
	 * Set through setOutputPath; DetailReportWriter skips the summary file while it is empty.
	 */
	private static String summaryReportPath = "";
	/** 下载保存目录，上传文件也从这里读取 */
	private static String downloadDir = "";
	/** 当前测试地址 */
	private static String testUrl = "";
	private static int waitSecondsBeforeStart = 0;
	/** 无setter，固定为0 */
	private static int taskType = 0;

	public static void setTaskItemName(String v) {
		taskName = v;
	}

	public static String getTaskName() {
		return taskName;
	}

	/**
	 * Writes testCode, which getTestCode returns.
	 */
	public static void setTaskItemId(String v) {
		testCode = v;
	}

	public static String getTestCode() {
		return testCode;
	}

	public static void setFileName(String v) {
		fileName = v;
	}

	public static String getDownloadFileName() {
		return fileName;
	}

	public static void setAddrType(int v) {
		addrType = v;
	}

	public static int getAddrType() {
		return addrType;
	}

	public static void setBufferSize(int v) {
		bufferSize = v;
	}

	/**
	 * Each upload thread allocates one buffer of this many bytes.
	 */
	public static int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Writes downloadMode. prepareDownload creates a pre-sized save file only for 1 or 2.
	 */
	public static void setSave(int v) {
		downloadMode = v;
	}

	public static int getDownloadMode() {
		return downloadMode;
	}

	public static void setPostServer(String v) {
		uploadUrl = v;
	}

	public static String getUploadUrl() {
		return uploadUrl;
	}

	public static void setRequestType(int v) {
		requestType = v;
	}

	public static int getRequestType() {
		return requestType;
	}

	public static void setThreadNum(int v) {
		threadNum = v;
	}

	public static int getThreadNum() {
		return threadNum;
	}

	/** 每个上传线程都发送整个文件，所以上传总量是文件大小乘以线程数 */
	public static int getUploadFactor() {
		// For example, 3 threads uploading a 2 MB file send 6 MB in total.
		return threadNum;
	}

	public static void setRunTime(int v) {
		runTime = v;
	}

	public static int getRunTime() {
		return runTime;
	}

	public static int getRunTimes() {
		return runTime;
	}

	public static void setWaitTimerBeforeTest(int v) {
		startDelay = v;
	}

	/** 单位：秒 */
	public static int getStartDelay() {
		return startDelay;
	}

	public static void setWaitTimerAfterTest(int v) {
		interval = v;
	}

	/** 单位：秒 */
	public static int getInterval() {
		return interval;
	}

	/** @param v 秒 */
	public static void setTimeout(int v) {
		totalTimeout = v;
	}

	/** 单位：毫秒，0不限制 */
	public static long getTotalTimeout() {
		// Multiplying by 1000L makes the product a long, so large second counts do not overflow
		// int. For example, 30 gives 30000, and 0 stays 0, meaning no limit.
		return totalTimeout * 1000L;
	}

	/** @param v 秒 */
	public static void setSingleUrlTimeout(int v) {
		urlTimeout = v;
	}

	/** 单位：毫秒，0不限制 */
	public static long getUrlTimeout() {
		// Same conversion as getTotalTimeout: 5 seconds gives 5000 ms.
		return urlTimeout * 1000L;
	}

	public static void setWriteLastResult(int v) {
		writeReportFlag = v;
	}

	public static int getWriteReportFlag() {
		return writeReportFlag;
	}

	/**
	 * Writes testMode, which getTestMode returns.
	 */
	public static void setOutputUrlType(String v) {
		testMode = v;
	}

	public static String getTestMode() {
		return testMode;
	}

	public static void setRetryTimes(int v) {
		maxRetries = v;
	}

	public static int getMaxRetries() {
		return maxRetries;
	}

	public static void setMbpsEnabled(boolean v) {
		mbpsUnit = v;
	}

	public static boolean isMbpsUnit() {
		return mbpsUnit;
	}

	public static void setOutputPath(String v) {
		summaryReportPath = v;
	}

	public static String getSummaryReportPath() {
		return summaryReportPath;
	}

	public static void setDetailReportPath(String v) {
		detailReportPath = v;
	}

	/**
	 * Writes downloadDir; prepareDownload creates this directory and saves files in it.
	 */
	public static void setTempPath(String v) {
		downloadDir = v;
	}

	public static String getDownloadDir() {
		return downloadDir;
	}

	/**
	 * getTestUrl and getTestAddress both read this field, and the upload threads post to it.
	 */
	public static void setTestUrl(String v) {
		testUrl = v;
	}

	public static String getTestUrl() {
		return testUrl;
	}

	public static String getTestAddress() {
		return testUrl;
	}

	public static void setWaitSecondsBeforeStart(int v) {
		waitSecondsBeforeStart = v;
	}

	public static int getTaskType() {
		return taskType;
	}
}
