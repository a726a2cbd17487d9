/*
 * Runs an HTTP download (GET) or upload (POST) speed test for a host app and hands its results
 * back for polling. setup4test copies Bundle values into the static TestConfig, parses the JSON
 * task parameters and creates the progress holders and report lists. executeTest chooses the
 * direction, builds the URL lists, checks the network and starts a SpeedTestThread, then returns
 * at once. Log, KPI and progress text pass through static fields on DownloadManager, which the
 * obtain methods, checkStatus2 and isTestFinish read back. The expected order is setup4test,
 * executeTest, polling, optionally stopTask, then teardown4test, which clears the shared static
 * state.
 */
package com.evrerel.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evrerel.http.download.DownloadManager;
import com.evrerel.http.report.DetailReportWriter;
import com.evrerel.http.report.ProgressScheduleInfo;
import com.evrerel.http.report.ProgressStateInfo;
import com.evrerel.http.util.FileUtils;
import com.evrerel.http.util.LanguageManager2;
import com.evrerel.http.util.Logger;
import com.evrerel.http.util.NetworkUtil;
import com.evrerel.http.util.TestConfig;
import com.evrerel.http.util.TrafficCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************
 * HttpActivity
 * 
 * http 测试脚本
 * 
 ******************************************************************************************/
public class HttpActivity
{
    /**
     * Inline JSON parameter text from the Bundle key "taskItemParam"; when it is empty, setup4test
     * reads the parameters from the file at taskItemParamPath instead.
     */
    private String taskItemParam;

    /**
     * Besides naming the parameter file, its directory part (up to the last '/') is where the URL
     * list file and local.txt are read from.
     */
    private String taskItemParamPath;
    /**
     * Created in setup4test, written by updateReport and closed and nulled in teardown4test, so
     * updateReport works only between those two calls.
     */
    DetailReportWriter mDetail;
    private Bundle bundle;
    Context mContext;

    /** 进度状态信息 */
    ProgressStateInfo httpProgessStateInfo;

    /** 进度计划信息 */
    ProgressScheduleInfo httpProgressScheduleInfo;

    /**
     * Detail records already returned by obtainDetailReportInfo; they are filtered out so each
     * record is delivered once.
     */
    private List tempDetailReport;

    /**
     * Summary records already returned by obtainSummaryReportInfo, used the same way as
     * tempDetailReport.
     */
    private List tempSummaryReport;

    /*** 当前进行的测试类型,get or post*/
    String currTestType;   
    
    /*** 上传或者下载的文件长度,单位：Byte*/
    int fileLength;
    
    /** 
     * 是否输出报告文件<br>
     */
    boolean isWriteReport = true;

    /**
     * 测试是否结束
     * */
    boolean isFinish = false;

    /** 测试类型，0：下载测试，1：上传测试*/
    int requestType = 0;

    public int HEADER=0;

    public int SUMMARYTITLE=1;

    public int RECORD=3;

    public int PARAM=4;

    public int SCONDSINFO=5;

    /**
     * 控制台发起终止测试命令时,本地执行终止逻辑并置为true
     * */
    boolean islocalFinish = false;
    
    /***记录整体测试引擎执行的结果***/
    public static String businessProcess="200";
    /**
     * Static result codes shared by all instances: testProcess becomes "2010" when the network is
     * down, "2201" on a parameter parse error and "2202" when setup fails; businessProcess becomes
     * "1171" on a manual stop and "1170" on a timeout stop. teardown4test does not reset them, so
     * a value stays until it is overwritten.
     */
    public static String testProcess="200";

    /**
     * 当前语言代码
     */
    private String OTSLanguageCode = "";

    /**
     * Assigned by initHandlerAction and nulled by teardown4test.
     */
    Handler handRun = null;

    long totalRunTime = 0;

    /**
     * handler线程Handler句柄
     * */
    Handler stopHandler = null;

    /**
     * handler线程Handler句柄
     * */
    private Handler stopMyHandler = null;

    /**
     * 当前测试方式（下载或上传）的显示文字
     * */
    String testMethod;

    /**
     * Looks up text through the LanguageManager2 singleton, which setup4test initialises with
     * OTSLanguageCode and teardown4test releases, so translations are meaningful only between
     * those calls.
     */
    public static String getLanguage(String code) {
		return LanguageManager2.getInstance().translate(code);
	}

    /**
     * Variant that passes args into the translated template, as used for messages such as
     * "yi_log_29" with the run index and test method.
     */
    public static String getLanguage(String key, Object... args) {
		return LanguageManager2.getInstance().translate(key, args);
	}

    HttpReportHandler myHandler;

    /** 测试线程 */
    private SpeedTestThread myThread;

    /** handler线程句柄 */
    private Thread initHandlerThread = null;

    /** handler线程句柄 */
    private Thread initMyHandlerThread = null;
    
    /**接口测试中setup4test动作返回的执行结果的文字说明*/
    String strResult = null;
    
    /**
     * Private and never reassigned in this class, so parseHttpParams takes its key-iteration
     * branch.
     */
    private boolean newParamFormat = true;

    /**URL列表*/
    public static ArrayList upOrDownFileList;

    public static ArrayList decodeUpOrDownFileList;

    /**
     * Lines of local.txt; readLocalFile replaces this static list on each call, and it stays empty
     * when that file is absent.
     */
    public static ArrayList localFileList;

    private static final String DOLLAR = "$";  

    /** kpi接口，是否成功  success or fail*/
    String isSuccessForKpi = "fail";
    
    /** kpi接口，下载或者上传地址  */
    String downloadAddressForKPI = "";
    
    /** 测试地址中的主机部分（不含端口）  */
    String buTestURL = "";

    // 以下格式的小数点固定为'.'：输出会被Double.parseDouble读回，也写入以逗号分隔的报告
    /*** 保留两位小数的格式*/
    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    /*** 保留一位小数的格式*/
    DecimalFormat dfOneZero = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

    /**格式化输出*/
    DecimalFormat df33 = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

    /**格式化输出数字*/
    DecimalFormat dfzs = new DecimalFormat("#");
    
    double  totalSendBytes = 0;

    /**
     * Copied from TestConfig at the end of parseHttpParams.
     */
    int runTime;

    /**
     * Copied from TestConfig at the end of parseHttpParams; stopTask passes it to
     * DownloadManager.startThreads.
     */
    int threadNum;

    long singlePing;

    /**
     * Set to "Mbps" by setMbps during executeTest.
     */
    String unit;//网速显示单位

    ArrayList bus_pro = new ArrayList();

    ArrayList test_pro = new ArrayList();

    /**被测app的UID*/
    int appUid = 0;
    
    /**app上行+下行 测试前字节数*/
    private long startRealBytes = 0;
    
    /**整个手机测试前上行+下行字节数*/
    private long startTotalBytes = 0;
    
    /**后置后台流量*/
    String back_traffic_str = "N/A";
    
    /*** Android 网络类型*/
    String networkType;
    /**自开始到结束的时间的delayTime*/
	long delayTime=0;
	/**TotaldelayTime*/
	long totaldelayTime=0;
	
	String filename = "";

    /**
     * 单次测试开始时间
     * */
    long singleStartTestTime;

    long firstPacketTime = 0;

    /**
     * 资源URL列表
     */
    List resourceUrls = new ArrayList();
	
	/**
	 * Background traffic is the whole device's byte delta minus the test app's own delta since
	 * getStartBackTraffic, in MiB. Example: device delta 5,242,880 bytes and app delta 3,145,728
	 * bytes give 2,097,152 / 1,048,576 = 2.0, stored as "2.00". getStartBackTraffic must run
	 * first, or the start fields are 0 and the totals since boot are used.
	 */
	final void getEndBackTraffic() {
		long endRealByte = TrafficCounter.getUidTxBytes(appUid)+ TrafficCounter.getUidRxBytes(appUid);
		long endTotalByte = TrafficCounter.getTotalBytes();

		long endRealBytes = endRealByte - startRealBytes;
		// 测试UID所用流量单位，Byte
		long endTotalBytes = endTotalByte - startTotalBytes;// 测试期间总流量单位，Byte

		double back_traffic = (endTotalBytes - endRealBytes) / (1024.0 * 1024.0);

		back_traffic_str = df.format(back_traffic);
	}

    /**
     * In multi-threaded mode the manager's extra byte count is added to its downloaded bytes;
     * otherwise only the downloaded bytes are returned.
     */
    final double singleFileUpOrDownBytes() {
		return (DownloadManager.getInstance().isMultiThreaded() ? (double) (DownloadManager
				.getInstance().getDownloadedBytes() + DownloadManager
				.getInstance().getExtraBytes()) : DownloadManager
				.getInstance().getDownloadedBytes());

	}

    /**
     * Builds the per-run log line and also pushes state to httpProgessStateInfo (not finished,
     * result text, last message), so it needs the holder created by setup4test. Example: fileBytes
     * 1,572,864 give 1.5 and "1.5MB", because df33 "#.##" drops trailing zeros; elapsedTime 2500
     * ms gives 2.5 s, which dfzs "#" rounds half-even to "2".
     */
    final String getSingleTimeRunInfo(int runIndex, int fileBytes, String lastResult,
			boolean success, long ping, double elapsedTime) {
		// 1MB，保留两位小数
		double sizeMB = fileBytes / (1024.0 * 1024.0);
		String filelength = df33.format(sizeMB) + "MB";
		String result = "";
		String resultTitle = getLanguage("yi_log_29", runIndex, testMethod)
				+ getLanguage("yi_log_28", filelength) + "," + getLanguage("yi_csjg");
		// Only this flag picks the translated success or failure word; the same word goes into the
		// line and into the progress state.
		if (success)
			result = getLanguage("yi_cg");
		else
			result = getLanguage("yi_sb");
		resultTitle = resultTitle + result + ",";
		// 每次需要传的参数 1
		httpProgessStateInfo.setFinished(false);

		// 每次需要传的参数 2
		httpProgessStateInfo.setResultText(result);

		resultTitle = resultTitle + getLanguage("yi_log_30", ping)
				+ getLanguage("yi_log_31", dfzs.format(elapsedTime / 1000.0))
				+ getLanguage("yi_log_25", lastResult);
		// 每次需要传的参数 3
		httpProgessStateInfo.setLastMessage(lastResult);
		return resultTitle;
	}

    /**
     * Upload form of getSingleTimeRunInfo: i is the run index, b the file size in bytes, time the
     * ping and actualfilelength a multiplier passed to the "yi_log_uo_result" template together
     * with its product with the size in MB.
     */
    final String getSingleTimeRunInfoUpload(int i, int b, String lastResult,boolean flag, long time, int actualfilelength) {
		// 1MB，保留两位小数
		double d3 = Math.round((float) 1024 * (float) 1024 * 100) / 100.0;
		double d4 = b / d3;
		String filelength = (new StringBuilder(String.valueOf(df33
				.format(d4)))).toString();
		String result = "";
		// Example: b = 2,097,152 gives filelength "2"; with actualfilelength 3 the product
		// argument is String.valueOf(6.0), i.e. "6.0".
		String resultTitle = (new StringBuilder(String.valueOf(getLanguage(
				"yi_log_uo_result", i, filelength, actualfilelength,
				String.valueOf(((double) actualfilelength)
						* Double.parseDouble(filelength)))))).toString();
		if (flag)
			result = getLanguage("yi_cg");
		else
			result = getLanguage("yi_sb");
		resultTitle = (new StringBuilder(String.valueOf(resultTitle))).append(
				getLanguage("yi_csjg")).append(result).append(",").toString();
		// 每次需要传的参数 1
		httpProgessStateInfo.setFinished(false);

		// 每次需要传的参数 2
		httpProgessStateInfo.setResultText(result);

		resultTitle = (new StringBuilder(String.valueOf(resultTitle)))
				.append(getLanguage("yi_log_30", time)).append(
						getLanguage("yi_log_25", lastResult)).toString();
		// 每次需要传的参数 3
		httpProgessStateInfo.setLastMessage(lastResult);
		return resultTitle;
	}

    /**
     * Baseline for getEndBackTraffic; appUid must already be resolved by getAppuid in setup4test,
     * or the per-UID counters are read for UID 0.
     */
    final void getStartBackTraffic() {
		startRealBytes = TrafficCounter.getUidTxBytes(appUid)+ TrafficCounter.getUidRxBytes(appUid);
		startTotalBytes = TrafficCounter.getTotalBytes();
	}

    /**
     * Integer arithmetic that truncates toward zero: runTime 3 with failedRuns 1 gives 200 / 3 =
     * 66, so "66%". runTime must be non-zero, or the division throws ArithmeticException.
     */
    final String getSuccessRate(int runTime, int failedRuns) {
		return (runTime - failedRuns) * 100 / runTime + "%";
	}

    /**
     * Starts InitHandlerThread with this instance and then blocks the caller for a fixed 3
     * seconds; that sleep is the only wait for the thread before setup continues, and an interrupt
     * just ends the wait early.
     */
    private void initHandlerThread() {
		initHandlerThread = new InitHandlerThread(this);
		initHandlerThread.start();
		try {
			Thread.sleep(3 * 1000);
		} catch (InterruptedException e) {
		}
	}

    /**
     * Same MiB conversion as getSingleTimeRunInfoUpload, but this local DecimalFormat uses the
     * default locale's symbols, so the separator follows the device locale (1.5 can print as
     * "1,5").
     */
    final String parseFileLenthToMB(int fl) {
		DecimalFormat df = new DecimalFormat("#.##");
		double d3 = Math.round((float) 1024 * (float) 1024 * 100) / 100.0;
		double totalByte = fl / d3;

		return df.format(totalByte);
	}

    final String parseFileLenthToString(int fl) {
		return "";
	}

    /**
     * 读入本地URL输入文件列表
     * */
    private void readLocalFile(String localPath, int reqType) {

		// A fresh list each call, so entries from an earlier run are dropped even if local.txt is
		// now missing.
		localFileList = new ArrayList();

		try {
			// localPath comes from setFileListLocation and already ends with '/', so this forms
			// "<dir>/local.txt"; every line, blank ones included, becomes an entry.
			File file = new File((new StringBuilder(String.valueOf(localPath)))
					.append("local.txt").toString());
			if (file.exists()) {
				FileReader tempgetUrlFilesFileReader = new FileReader(file);
				BufferedReader tempgetUrlFilesBufferedReader = new BufferedReader(
						tempgetUrlFilesFileReader);

				String tempUrlLine = null;
				while ((tempUrlLine = tempgetUrlFilesBufferedReader.readLine()) != null)
					localFileList.add(tempUrlLine);

				tempgetUrlFilesBufferedReader.close();
				tempgetUrlFilesFileReader.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /***
     * 同步发送数据日志到handler
     * 
     * @param log
     */
    public synchronized static void sendLog(String log,boolean b, int i) {
    	
    	// The four static senders are synchronized on HttpActivity.class, so calls from several
    	// test threads are serialised against one another.
    	DownloadManager.writeLog(log, b, i);
    }
    
    /***
     * 发送概要报告记录
     * 
     * @param kpi
     */
    public synchronized static void sendobtainFinalKPI(String kpi) {
    	
    	// Stores the final summary KPI that obtainFinalKPI later returns.
    	DownloadManager.writeFinalKpi(kpi);
    }
    /***
     * 同步发送进度信息到handler
     * 
     * @param progress
     * */
    public static synchronized void sendobtainProgressInfo(String progress) {
    	// Stores progress text that obtainProgressKPI later returns.
    	DownloadManager.writeProgressInfo(progress);
    }

    /**
     * 发送KPI信息到界面线程
     * 
     * @param kpi
     *            KPI字串
     * */
    public synchronized static void sendobtainSingleKPI(String kpi) {
    	
    	// Stores the per-section KPI that obtainSectionKPI later returns.
    	DownloadManager.writeSingleKpi(kpi);
    }

    /**
     * 读入本地URL列表
     * */
    private void setFileList() {
		// Replaces the static list on every call, so URLs from a previous run are not reused.
		upOrDownFileList = new ArrayList();
		setFileListLocation();
    }

    /**
     * 读入本地URL列表
     * */
    private void setFileListLocation() {
		// Keeps the path up to and including the last '/': "/sdcard/task/param.json" gives
		// "/sdcard/task/"; a path with no '/' gives "". taskItemParamPath must be non-null here.
		String localPath = taskItemParamPath.substring(0,taskItemParamPath.lastIndexOf("/") + 1);

		if (TestConfig.getAddrType() == 0)// 直接使用配置的文件名，否则从文件读取URL列表
		{
			String fileList = TestConfig.getDownloadFileName();
			if (requestType == 0)
			{
				// For downloads the configured name is used as the URL itself; for uploads it
				// becomes "<downloadDir>/<name>", a local file to send.
				upOrDownFileList.add(fileList);
			}else{
				upOrDownFileList.add(new StringBuilder(String.valueOf(TestConfig.getDownloadDir()))
						.append(File.separator).append(fileList).toString());
			}
		} else {
			// Non-zero address type: the configured name is a list file in localPath, read one URL
			// per line.
			readDownFile(localPath, requestType, upOrDownFileList);			
		}

		// local.txt is read whatever the address type.
		readLocalFile(localPath, requestType);

		// The filled list is registered with DownloadManager, which the test thread uses.
		DownloadManager.getInstance().setFileList(upOrDownFileList);
    }

    /**
     * 设置网络，Mbps
     */
	private void setMbps() {
		// The network type is captured here, at test start.
		networkType = NetworkUtil.getNetworkType(mContext);
		TestConfig.setMbpsEnabled(true);
		unit = "Mbps";// 将单位调整为"Mbps"
	}
	
	/**
	 * Returns DownloadManager's shared status list itself, not a copy, so the clear calls in
	 * executeTest and teardown4test empty what the caller holds.
	 */
	public List checkStatus2() {
		return DownloadManager.statusList;
	}

    /*****
	 * 执行测试
	 */
	public void executeTest() {
		
		Logger.log("111--", "准备开始测试==version===20205201744====");
		
		// The shared results are wiped before each run so polling never returns KPI or status text
		// left from a previous run.
		if(DownloadManager.statusList != null)
		{
			DownloadManager.statusList.clear();
		}
		
		if(DownloadManager.singleKpi != null)
		{
			DownloadManager.singleKpi = null;
		}
		if(DownloadManager.finalKpi != null)
		{
			DownloadManager.finalKpi = null;
		}
		
		if(DownloadManager.progressKpi != null)
		{
			DownloadManager.progressKpi = null;
		}
		//速度数据源get or post
		setTestMethod();
		
		/*
		等待URL列表，最多60秒
		*/
		long st=System.currentTimeMillis();
		// setTestMethod fills the list synchronously, so this loop spins only when the list came
		// out empty, such as when the URL list file was missing; it polls once per second and
		// after 60 seconds sets isFinish and leaves the loop.
		while(upOrDownFileList.size() == 0)
		{
			if (!((System.currentTimeMillis() - st)> 60*1000))
			{
				Logger.log("111--", "待测试的url为空，在此循环"
						+ upOrDownFileList.size());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				// 等待超过60秒,结束测试
				isFinish = true;
				break;
			}
		}

		// Total progress steps are runs times URLs: runtime 3 with 4 URLs gives 12.
		httpProgressScheduleInfo.setTotal(TestConfig.getRunTime() * upOrDownFileList.size());
		setMbps();

		// islocalFinish is set by stopTask, so a stop that arrives before this point ends the test
		// without starting a thread.
		if(islocalFinish)
		{
			/** 本次测试已被取消,直接报告完成 */
			isFinish = true;
		}else{
			// With no network the code 2010 is recorded and a failure log line is sent, and no
			// thread starts.
			if (!NetworkUtil.isNetworkAvailable(mContext))
			{
				testProcess="2010";
				isFinish = true;
				sendLog(getLanguage("yi_wlyc"), false, 1);
				isSuccessForKpi = "fail";
			}else{
				// Clears the stopped flag that stopTask or teardown4test leave on the shared
				// manager, so the new run's workers are not stopped at once.
				DownloadManager.getInstance().setStopped(false);
				
				singlePing = 0;// 单次
				delayTime = 0;
				totaldelayTime = 0;
				// executeTest returns right after start; progress is read through the obtain
				// methods and isTestFinish.
				myThread = new SpeedTestThread(this);
				myThread.start(); // 开始执行测试
			}
		}
	}

    /***
     * 得出当前信号强度
     */
    public String getwifiSingal() {
		// Reads the RSSI of the current Wi-Fi connection; mContext must still be set, so this is
		// not usable after teardown4test.
		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		int signlTemp = wi.getRssi();
		String signl = "--";
		// Only values strictly between -130 and -10 are reported: -65 gives "-65", while 0 or -10
		// give "--".
		if ((signlTemp < -10) && (signlTemp > -130))
			signl = String.valueOf(signlTemp);
		return signl;
	}

    /**初始化handler句柄*/
    public void initHandlerAction() {
		// Creates the handler bound to this instance that handRun points to.
		handRun = new HandRunHandler(this);
    }

    /**
     * 判断设置的URL地址是否IP
     * 
     * @param url
     */
    public boolean isIP(String url) {

		// 若URL包含http://或https://，则取协议后的主机部分
		if (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://")) {
		       buTestURL = (url.split("/"))[2];		 
		}else if (url.startsWith("/")) {
				// A leading '/' makes element 0 empty, so the host is element 1.
				buTestURL = (url.split("/"))[1];			   
		}else {
				buTestURL = (url.split("/"))[0];
		}
		// 去掉端口号
		if (buTestURL.contains(":")) {
		       buTestURL = buTestURL.split(":")[0];
		}

		if (buTestURL.length() < 7 || buTestURL.length() > 15 || "".equals(buTestURL)) {
		       return false;
		}

		// The first octet must be 1-255 and the others 0-255, each written without leading zeros;
		// find() looks for the pattern anywhere in buTestURL rather than requiring the whole
		// string to match.
		Pattern pattern = Pattern
		       .compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");

		Matcher matcher = pattern.matcher(buTestURL);
		return matcher.find();
    }

    /***
     * 当前测试是否结束
     * 
     * @return true结束,false未结束
     */
    public boolean isTestFinish() {
		return isFinish;
	}

    /**
     * Returns only detail records not handed out before. Example: shared list [a, b, c] with [a]
     * already delivered returns [b, c], then the delivered set becomes [a, b, c] and the shared
     * list is emptied. Matching uses equals, so a record equal to one delivered earlier is never
     * returned. Requires the lists created by setup4test; after teardown4test they are null.
     */
    public List obtainDetailReportInfo() {
    	
		List currentDetailReport = (List) TestConfig.detailReportList
				.clone();
		int len = 0;
		len = (currentDetailReport.size() - 1);
		// Walks backwards so removing index len only shifts elements that have already been
		// checked.
		while (len >= 0) {
			if (tempDetailReport.contains(currentDetailReport.get(len)))
				currentDetailReport.remove(len);
			len--;
		}
		
		tempDetailReport.addAll(currentDetailReport);
		// Only delivered records are removed from the shared list, so records appended after the
		// clone remain for the next call.
		TestConfig.detailReportList.removeAll(tempDetailReport);		
		return currentDetailReport;
	}

    /*** 返回概要报告处理信息记录 */
    public String obtainFinalKPI() {
		// Null until sendobtainFinalKPI runs, and again after executeTest or teardown4test reset
		// it.
		return DownloadManager.finalKpi;
    }

    /**返回进度信息 DownloadManager.progressKpi*/
    public String obtainProgressKPI() {
		return DownloadManager.progressKpi;
    }

    /*** 返回KPI结果信息 */
    public String obtainSectionKPI() {
		return DownloadManager.singleKpi;
    }

    /**
     * Same deliver-once scheme as obtainDetailReportInfo, applied to TestConfig.summaryReportList.
     */
    public List obtainSummaryReportInfo() {
    	
		List currentSummaryReport = (List) TestConfig.summaryReportList
				.clone();
		int len = 0;
		len = (currentSummaryReport.size() - 1);
		while (len >= 0) {
			if (tempSummaryReport.contains(currentSummaryReport.get(len)))
				currentSummaryReport.remove(len);
			len--;
		}

		tempSummaryReport.addAll(currentSummaryReport);
		TestConfig.summaryReportList
				.removeAll(tempSummaryReport);

		return currentSummaryReport;

	}

    /**
     * 解析参数
     * 
     * @param jsonObjectParams
     * @see com.evrerel.http.util.TestConfig#setAddrType(int)
     * @see com.evrerel.http.util.TestConfig#setFileName(String)
     * @see com.evrerel.http.util.TestConfig#setBufferSize(int)
     * @see com.evrerel.http.util.TestConfig#setSave(int)
     * @see com.evrerel.http.util.TestConfig#setPostServer(String)
     * @see com.evrerel.http.util.TestConfig#setRequestType(int)
     * @see com.evrerel.http.util.TestConfig#setThreadNum(int)
     * @see com.evrerel.http.util.TestConfig#setRunTime(int)
     */
    public void parseHttpParams(JSONObject jsonObjectParams) {
    	// Writes every recognised setting into the static TestConfig and then copies run count and
    	// thread count into this instance.
    	Logger.log("111--", "解析Http配置："+jsonObjectParams);
    	
    	if (!newParamFormat) {// 旧版本解析方式

			// In this branch the required keys (taskitemname, taskitemid, taskitempara, filename,
			// requesttype, threadnum, runtime) throw when missing and the outer catch ends parsing
			// with no code set; optional keys each have their own try.
			try {
				
				TestConfig.setTaskItemName(jsonObjectParams.getString("taskitemname"));
				
				TestConfig.setTaskItemId(jsonObjectParams.getString("taskitemid"));

				Logger.debug("parseParams", "--parseParams--");

				JSONObject curObj1 = jsonObjectParams.getJSONObject("taskitempara");				
				
				TestConfig.setFileName(curObj1.getString("filename"));

				try {
					TestConfig.setAddrType(curObj1.getInt("addrtype"));
				} catch (Exception ex) {
					Logger.debug("parseParams", "no key addrtype");
				}

				try {
					TestConfig.setBufferSize(curObj1.getInt("buffersize"));
				} catch (Exception ex) {
					Logger.debug("parseParams", "no key buffersize");
				}

				try {
					TestConfig.setSave(curObj1.getInt("save"));
				} catch (Exception ex) {
					Logger.debug("parseParams", "no key save");
				}

				try {
					TestConfig.setPostServer(curObj1.getString("postserver"));
				} catch (Exception ex) {
					Logger.debug("parseParams", "no key postserver");
				}
				
				try {
					TestConfig.setWaitSecondsBeforeStart(curObj1.getInt("waitSecondsBeforeStart"));
				} catch (Exception ex) {
					Logger.debug("parseParams", "no key waitSecondsBeforeStart");
					// A missing waitSecondsBeforeStart is reset to 0 rather than keeping an
					// earlier value.
					TestConfig.setWaitSecondsBeforeStart(0);
				}

				TestConfig.setRequestType(curObj1.getInt("requesttype"));
				TestConfig.setThreadNum(curObj1.getInt("threadnum"));
				TestConfig.setRunTime(curObj1.getInt("runtime"));

			} catch (Exception ex) {
			}
		} else {
			// 新版本解析方式
			JSONObject taskItemPara = null;

			try {
				// Top-level keys are matched case-insensitively in any order; taskitempara is only
				// remembered here and processed after the loop, so its position in the JSON does
				// not matter.
				Iterator it = jsonObjectParams.keys();

				while (it.hasNext()) {
					String str = (String) it.next();
					if (str.equalsIgnoreCase("taskitemname"))
					{
						TestConfig.setTaskItemName(jsonObjectParams.getString(str));
					}
					else if (str.equalsIgnoreCase("taskitemid"))
					{
						TestConfig.setTaskItemId(jsonObjectParams.getString(str));
					}
					else if (str.equalsIgnoreCase("taskitempara"))
					{
						taskItemPara = jsonObjectParams.getJSONObject(str);
					}
				}

				// Without taskitempara, every TestConfig setting keeps its earlier value. Unknown
				// keys are ignored, and a value of the wrong type throws out of the loop with the
				// settings applied so far left in place.
				if (taskItemPara != null) {
					Iterator it1 = taskItemPara.keys();
					while (it1.hasNext()) {
						String str = (String) it1.next();
						if (str.equalsIgnoreCase("addrtype"))
						{
							TestConfig.setAddrType(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("filename"))
						{
							TestConfig.setFileName(taskItemPara.getString(str));
						}
						else if (str.equalsIgnoreCase("buffersize"))
						{
							TestConfig.setBufferSize(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("save"))
						{
							TestConfig.setSave(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("postserver"))
						{
							TestConfig.setPostServer(taskItemPara.getString(str));
						}
						else if (str.equalsIgnoreCase("waitSecondsBeforeStart"))
						{
							TestConfig.setWaitSecondsBeforeStart(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("requesttype"))
						{
							TestConfig.setRequestType(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("threadnum"))
						{
							TestConfig.setThreadNum(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("runtime"))
						{
							TestConfig.setRunTime(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("waittimer_aftertest"))
						{
							TestConfig.setWaitTimerAfterTest(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("waittimer_beforetest"))
						{
							TestConfig.setWaitTimerBeforeTest(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("timeout"))
						{
							TestConfig.setTimeout(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("singleurltimeout"))
						{
							TestConfig.setSingleUrlTimeout(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("writelastresult"))
						{
							TestConfig.setWriteLastResult(taskItemPara.getInt(str));
						}
						else if (str.equalsIgnoreCase("outputurltype"))
						{
							TestConfig.setOutputUrlType(taskItemPara.getString(str));
						}
						else if (str.equalsIgnoreCase("retrytimes"))
						{
							TestConfig.setRetryTimes(taskItemPara.getInt(str));
						}
					}
				}
			} catch (Exception e) {
				// 2201 marks a parameter parse failure; setup4test still returns "success" in this
				// case.
				testProcess="2201";
				e.printStackTrace();
			}
		}

		// Runs after either branch, even after a failure, so the fields mirror whatever TestConfig
		// holds.
		runTime = TestConfig.getRunTime();
		threadNum = TestConfig.getThreadNum();
	}

    /**解析配置文件参数*/
    public void parseParams(String strParams) throws JSONException {

		// Malformed text throws JSONException from the JSONObject constructor; setup4test catches
		// it and reports "fail" with code 2202.
		parseHttpParams(new JSONObject(strParams));
    }

    /**
     * Appends one entry per line of "<localPath><downloadFileName>" to param1, blank lines
     * included; for uploads (reqType 1) each line is prefixed with "<downloadDir>/". A missing
     * file leaves param1 unchanged, which makes executeTest wait its full 60 seconds.
     */
    public void readDownFile(String localPath, int reqType, ArrayList param1) {

		try {
			FileReader tempgetUrlFilesFileReader = new FileReader((new StringBuilder(String.valueOf(localPath)))
					.append(TestConfig.getDownloadFileName())
					.toString());
			BufferedReader tempgetUrlFilesBufferedReader = new BufferedReader(
					tempgetUrlFilesFileReader);

			String urlLine = null;
			while ((urlLine = tempgetUrlFilesBufferedReader.readLine()) != null)
			{
				if (reqType == 1)
				{
					urlLine = (new StringBuilder(String.valueOf(TestConfig.getDownloadDir())))
							.append(File.separator).append(urlLine).toString();
				}
				param1.add(urlLine);
			}

			tempgetUrlFilesBufferedReader.close();
			tempgetUrlFilesFileReader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

    public void setTestMethod()
    {
		// requestType 0 means GET/download; any other value means POST/upload. The URL lists are
		// rebuilt right after, since their form depends on the direction.
		requestType = TestConfig.getRequestType();
		if (requestType == 0) {
			currTestType = "get";
			testMethod 	= getLanguage("yi_xz");// 下载
		} else {
			currTestType = "post";
			testMethod 	= getLanguage("yi_sc");// 上传
		}
		setFileList();
	}

    /**
     * 从App获取配置参数
     * 
     * @param mContext
     * @param bundle
     */
    public String setup4test(Context mContext,Bundle bundle)
    {
			// Performs the whole setup; any exception inside sets code 2202, marks the test
			// finished and returns "fail", otherwise "success".
			this.mContext = mContext;
			this.bundle = bundle;
			
			try {
				
				// Blocks for about 3 seconds while the handler thread starts.
				initHandlerThread();//创建handler线程
				
				httpProgressScheduleInfo = new ProgressScheduleInfo();
				httpProgessStateInfo = new ProgressStateInfo();	
				
				// Fresh copy-on-write lists let the test thread append records while the obtain
				// methods clone and remove.
				TestConfig.detailReportList = new CopyOnWriteArrayList();
				TestConfig.summaryReportList = new CopyOnWriteArrayList();

				tempDetailReport = new ArrayList();
				tempSummaryReport = new ArrayList();
				
				//详细报告写入
				mDetail = new DetailReportWriter(mContext);
				
				if(bundle.getString("taskItemOutputPath") != null)
				{
					TestConfig.setOutputPath(bundle.getString("taskItemOutputPath"));
				}
				
				if(bundle.getString("taskItemOutputDetailReportPath") != null)
				{
					TestConfig.setDetailReportPath(bundle.getString("taskItemOutputDetailReportPath"));
				}else{
					// String.replace swaps every "summary" in the summary report path:
					// "/out/summary_1.csv" becomes "/out/detail_1.csv".
					TestConfig.setDetailReportPath(TestConfig.getSummaryReportPath().replace("summary", "detail"));
				}
				
				if(bundle.getString("taskItemTempPath") != null)
				{
					TestConfig.setTempPath(bundle.getString("taskItemTempPath"));
				}
				
				if(bundle.getString("OTSCloudServerIP") != null)
				{
					TestConfig.cloudServerIp = bundle.getString("OTSCloudServerIP");
				}
				
				if(bundle.getString("OTSCloudServerPort") != null)
				{
					TestConfig.cloudServerPort = bundle.getString("OTSCloudServerPort");
				}
				
				if(bundle.getString("taskItemChildFileName") != null)
				{
					TestConfig.childFileName = bundle.getString("taskItemChildFileName");
				}
				
				if(bundle.getString("DetailReportPath") != null)
				{
					TestConfig.detailReportPath = bundle.getString("DetailReportPath");
				}
				
				try {
					if(bundle.getString("OTSVersionName") != null)
					{
						// "2.3.1" becomes "231" and then 231; non-numeric text throws and is
						// ignored, leaving the earlier value.
						TestConfig.versionCode = Integer.parseInt(bundle.getString("OTSVersionName").replace(".","").trim());
					}
				} catch (Exception e) {

				}
				
				try {
					if(bundle.getString("OTSSDKVersionName") != null)
					{
						TestConfig.sdkVersionCode = Integer.parseInt(bundle.getString("OTSSDKVersionName").replace(".","").trim());
					}
				} catch (Exception e) {

				}
				
				if(bundle.getString("OTSPackageName") != null)
				{
					TestConfig.packageName = bundle.getString("OTSPackageName");
				}
				
				if (bundle.getString("uid") != null) {
					TestConfig.uid = bundle.getString("uid");
				}

				if (bundle.getString("probeid") != null) {
					TestConfig.probeId = bundle.getString("probeid");
				}

				if (bundle.getString("taskItemLogPath") != null) {
					TestConfig.logPath = bundle.getString("taskItemLogPath");
				}
				
				// getBoolean gives false when the key is absent, so debug logging is off by
				// default.
				Logger.debugEnabled = bundle.getBoolean("Debug");

				String testDescription = bundle.getString("TestDescription");

				// An empty description becomes "N/A"; a missing one leaves
				// TestConfig.testDescription unchanged.
				if (testDescription != null) {
					if (testDescription.equals("")) {
						TestConfig.testDescription = "N/A";
					} else {
						TestConfig.testDescription = testDescription;
					}
				}
				
				OTSLanguageCode = bundle.getString("OTSLanguageCode");
				// Must precede executeTest, whose log and method texts come from getLanguage.
				LanguageManager2.getInstance().init(HttpActivity.class, OTSLanguageCode);
				
				taskItemParam = bundle.getString("taskItemParam");
				taskItemParamPath = bundle.getString("taskItemParamPath");

				// Inline parameter text wins; the file is read only when that text is null or
				// empty.
				parseParams(!TextUtils.isEmpty(taskItemParam) ? taskItemParam : FileUtils.readFile(new File(taskItemParamPath)));
				
				// Needs mContext and TestConfig.packageName, both set above.
				getAppuid();
				
				//根据用例编号设置请求类型
				if(TestConfig.getTestCode().equals("03011")){//DT
					TestConfig.setRequestType(0);
				}else if(TestConfig.getTestCode().equals("03010")){//UT
					TestConfig.setRequestType(1);
				}
				
				Logger.log("111--", "参数配置完成");
				strResult = "success";
			} catch (Exception e1) {

				Logger.log("111--", "参数配置出现异常"+e1.getMessage());

				testProcess="2202";
				e1.printStackTrace();
				isFinish = true;
				strResult = "fail";
			}

			return strResult;
	}

    /**
     * 终止当前测试
     * */
    public void stopTask() {
    	
    	// Manual-stop form: code 1171, report writing decided by the write-report flag (1 means
    	// write), and islocalFinish set so a later executeTest finishes without running.
    	Logger.log("111--", "测试引擎终止测试");
    	
		businessProcess ="1171";
		if (TestConfig.getWriteReportFlag() == 1)
		{
			isWriteReport = true;
		}
		else
		{
			isWriteReport = false;
		}
		islocalFinish = true;
		// The manager is first resumed, or given threadNum worker threads, and only then cancelled
		// and flagged stopped and not running.
		if (DownloadManager.getInstance().isStopped())
		{
			DownloadManager.getInstance().resume();
		}
		else
		{
			DownloadManager.getInstance().startThreads(threadNum);
		}
		
		DownloadManager.getInstance().cancelAll();
		DownloadManager.getInstance().setStopped(true);
		DownloadManager.getInstance().setRunning(false);
		
		Logger.log("111--", "测试已终止");
	}

    /**
     * 终止当前测试
     * */
    public void stopTask(Object flag) {

		// flag must be an Integer: 0 means a manual stop (1171) and any other value a timeout
		// (1170); another type throws ClassCastException and null throws NullPointerException on
		// unboxing.
		int flagId = (Integer) flag;// 0=手动终止,其他=超时

		if (flagId == 0) {
			Logger.log("111--", "测试引擎手动终止测试");
			businessProcess ="1171";
		} else {
			Logger.log("111--", "测试引擎超时终止测试");
			businessProcess ="1170";
		}

		if (TestConfig.getWriteReportFlag() == 1)
		{
			isWriteReport = true;
		}
		else
		{
			isWriteReport = false;
		}
		islocalFinish = true;
		if (DownloadManager.getInstance().isStopped())
		{
			DownloadManager.getInstance().resume();
		}
		else
		{
			DownloadManager.getInstance().startThreads(threadNum);
		}
		
		DownloadManager.getInstance().cancelAll();
		DownloadManager.getInstance().setStopped(true);
		DownloadManager.getInstance().setRunning(false);
		Logger.log("111--", "测试已终止");
	}

    /**
     * 当测试结束，则引擎将被销毁,外部引用不得再次使用
     * 若还有测试则需再次调用setup4test
     * */
    public void teardown4test() {
    	
    	// Stops the manager before clearing its results, so nothing from this run is left in the
    	// shared static fields for the next setup4test.
    	Logger.log("111--", "=teardown4test=");
    	
    	DownloadManager.getInstance().cancelAll();
		DownloadManager.getInstance().setStopped(true);
		DownloadManager.getInstance().setRunning(false);

		if(DownloadManager.statusList != null)
		{
			DownloadManager.statusList.clear();
		}
		
		if(DownloadManager.singleKpi != null)
		{
			DownloadManager.singleKpi = null;
		}
		
		if(DownloadManager.finalKpi != null)
		{
			DownloadManager.finalKpi = null;
		}
		
		if(DownloadManager.progressKpi != null)
		{
			DownloadManager.progressKpi = null;
		}

		if (upOrDownFileList != null) {
			upOrDownFileList.clear();
			upOrDownFileList = null;
		}

		if (localFileList != null) {
			localFileList.clear();
			localFileList = null;
		}

		if (stopMyHandler != null) {
			// Sends message 0 to the handler and drops the reference, so a second teardown sends
			// nothing more.
			stopMyHandler.sendEmptyMessage(0);
			stopMyHandler = null;
		}

		if (mDetail != null) {
			mDetail.close();
			mDetail = null;
		}

		if (stopHandler != null) {
			stopHandler.sendEmptyMessage(0);
			stopHandler = null;
		}
		// The shared report lists become null, so obtainDetailReportInfo and
		// obtainSummaryReportInfo cannot be used until setup4test creates them again.
		if (TestConfig.detailReportList != null) {
			TestConfig.detailReportList.clear();
			TestConfig.detailReportList = null;
		}
		if (TestConfig.summaryReportList != null) {
			TestConfig.summaryReportList.clear();
			TestConfig.summaryReportList = null;
		}
		
		if (tempDetailReport != null) {
			tempDetailReport.clear();
			tempDetailReport = null;
		}

		if (tempSummaryReport != null) {
			tempSummaryReport.clear();
			tempSummaryReport = null;
		}

		mContext = null;

		LanguageManager2.release();

		httpProgessStateInfo = null;
		httpProgressScheduleInfo = null;

		myThread = null;
    	myHandler = null;
		handRun = null;

		DownloadManager.getInstance().reset();
	}

    /**写入详细数据,每次记录写入一次
     * @param params 详细数据
     * */
    public void updateReport(Double... params) {

    	// Only params[0] is used; an empty call throws ArrayIndexOutOfBoundsException.
    	Double speed = params[0];
    	
		SimpleDateFormat formatterDetailTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		// The timestamp has millisecond precision and the speed is written with two decimals, so
		// 7.5 is written as "7.50".
		mDetail.writeRecord(formatterDetailTime.format(new Date()), df.format(speed));
	}
	
	private void getAppuid()  
    {
        try
        {
            // Resolves the UID of the app named by TestConfig.packageName; if the package is not
            // found the exception is printed and appUid keeps its earlier value, 0 at first.
            ApplicationInfo ai=mContext.getPackageManager().getApplicationInfo(TestConfig.packageName, PackageManager.GET_META_DATA);       
            appUid=ai.uid;
            Logger.log("111--", "au=====id==" + appUid);
        }
        catch (Exception e)
        {
            e.printStackTrace(); 
        }
    }
}
