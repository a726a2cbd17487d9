/*
 * Runs one throughput test at a time. startTest takes a new runId under the lock and hands the
 * work to a starter thread, which probes the length or checks the upload file and then calls begin
 * or fail under the same lock. Workers add to one shared byte counter through addBytes and report
 * their end through onThreadFinished and DownloadTask.onThreadDone, while a polling caller reads
 * getCurrentSpeed and the ThreadCounter. stopThreads increments runId and cancels and forgets the
 * workers, so a late begin, fail or onThreadFinished from an abandoned test changes nothing; the
 * byte counters are not tied to a runId and are reset only by resetCounters.
 */
package com.evrerel.http.download;

import android.os.Handler;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.Logger;
import com.evrerel.http.util.TestConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 测试引擎：每次测试启动threadNum个工作线程（下载或上传），并统计本次测试的字节数
 */
public class DownloadManager {

	/**
	 * This is the only instance, because the constructor is private; workers and DownloadTask
	 * reach it through getInstance.
	 */
	private static final DownloadManager instance = new DownloadManager();

	/** 状态日志，checkStatus2返回 */
	public static List statusList = new CopyOnWriteArrayList();

	/** 单次测试KPI */
	public static volatile String singleKpi;

	/** 最终KPI */
	public static volatile String finalKpi;

	/** 进度信息 */
	public static volatile String progressKpi;

	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * statusList is a CopyOnWriteArrayList, so workers can append here while another thread reads
	 * it.
	 */
	public static void writeLog(String text, boolean flag, int type) {
		statusList.add(text);
	}

	public static void writeSingleKpi(String kpi) {
		singleKpi = kpi;
	}

	public static void writeFinalKpi(String kpi) {
		finalKpi = kpi;
	}

	public static void writeProgressInfo(String progress) {
		progressKpi = progress;
	}

	/**
	 * 结束线程计数
	 */
	public static class ThreadCounter {
		/**
		 * Counts finished worker slots, not live threads: fail and a stopped begin add a whole
		 * test's thread number at once, so callers compare this count with the thread number.
		 */
		private final AtomicInteger finished = new AtomicInteger();

		public int getFinishedCount() {
			return finished.get();
		}

		/**
		 * resetCounters calls this between tests.
		 */
		public void reset() {
			finished.set(0);
		}

		void add(int n) {
			finished.addAndGet(n);
		}
	}

	// ----本次测试的计数和标志，resetCounters()重置---------------------
	/** 本次测试传输的字节数（下载和上传共用） */
	private final AtomicLong byteCount = new AtomicLong();
	/** 上次计算速率时的字节数 */
	public volatile long bytesOffset = 0;
	/** 上次计算速率的时间，0表示尚未开始 */
	private volatile long lastSpeedTime = 0;
	/** 采样线程按流量统计的区间字节数（只保存） */
	private volatile long intervalBytes = 0;
	/**
	 * Set by the first positive addBytes and cleared by onTaskDone for the current task, by
	 * stopThreads and by resetCounters.
	 */
	private volatile boolean transferring = false;
	private volatile boolean success = false;
	private final ThreadCounter threadCounter = new ThreadCounter();

	/**
	 * When true, begin starts no threads and counts them as finished at once.
	 */
	private volatile boolean stopped = false;
	private volatile boolean running = false;
	/**
	 * Thread number of the latest startTest, and isMultiThreaded reads it.
	 */
	private volatile int threadNum = 0;
	private List fileList;

	/** 本次测试的工作线程和任务 */
	private final List<DownloadThreadBase> workers = new CopyOnWriteArrayList<DownloadThreadBase>();
	/**
	 * The current test's task. onTaskDone and cancelTask act only on this one, and it is null
	 * after stopThreads.
	 */
	private volatile DownloadTask task;

	/**
	 * 测试编号，也作任务编号。stopThreads()使其加一，尚未启动线程的旧测试随之作废
	 */
	private int runId = 0;

	private DownloadManager() {
	}

	/**
	 * 开始一次测试，立即返回；长度探测和线程启动在新线程中进行
	 * 
	 * @param url 下载地址，或上传时的本地文件路径
	 * @param type "get"下载，"post"上传
	 */
	public void startTest(final String url, final String type, final int threadNum,
			int runTime, final Handler handler) {
		final int id;
		// The id is taken under the lock that begin and fail also use, so a stopThreads or another
		// startTest before begin makes this id stale.
		synchronized (this) {
			id = ++runId;
			this.threadNum = threadNum;
		}
		new Thread("http-start-" + id) {
			@Override
			public void run() {
				// Any type other than "post" is treated as a download, and the probing runs here
				// so that startTest returns at once.
				if ("post".equals(type)) {
					prepareUpload(id, url, threadNum, handler);
				} else {
					prepareDownload(id, url, threadNum, handler);
				}
			}
		}.start();
	}

	/**
	 * 下载：探测长度，按线程数分段（最后一段取余数），保存模式1、2先建好完整长度的文件
	 */
	private void prepareDownload(int id, String url, int n, Handler handler) {
		// Any failure from probing, parsing the URL or creating the file reaches fail with this
		// test's id, which counts all n threads as finished.
		try {
			long length = probeLength(url);
			String path = new URL(url).getPath();
			// The name is the last path segment, so a path ending in '/' gives an empty name.
			String name = path.substring(path.lastIndexOf('/') + 1);
			String savePath = null;
			int mode = TestConfig.getDownloadMode();
			// Only modes 1 and 2 create the save file, pre-sized to the full length so each range
			// can be written in place; other modes leave savePath null.
			if (mode == 1 || mode == 2) {
				new File(TestConfig.getDownloadDir()).mkdirs();
				savePath = TestConfig.getDownloadDir() + File.separator + name;
				RandomAccessFile file = new RandomAccessFile(savePath, "rw");
				file.setLength(length);
				file.close();
			}
			DownloadTask t = new DownloadTask(url, savePath, handler, id);
			List<DownloadThreadBase> list = new ArrayList<DownloadThreadBase>();
			// Integer division leaves the remainder to the last range: length 10 with 3 threads
			// gives 0-2, 3-5 and 6-9. With a length below n, block is 0 and every range but the
			// last is empty (end = start - 1).
			long block = length / n;
			for (int i = 0; i < n; i++) {
				long start = i * block;
				long end = (i == n - 1) ? length - 1 : start + block - 1;
				list.add(new DownloadThread(t, new ByteRange(start, end, 0),
						new ThreadConfig("http-download-" + id + "-" + i), t));
			}
			begin(id, t, list, length, name);
		} catch (Exception e) {
			fail(id, n, "下载文件长度获取失败", e);
		}
	}

	/**
	 * 用Range: bytes=0-0请求，从Content-Range取文件总长；服务器不支持范围时取Content-Length
	 */
	private long probeLength(String url) throws IOException {
		// Asking for one byte makes a range-capable server send the total in Content-Range. The
		// connection is disconnected in finally on every path.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Range", "bytes=0-0");
			int code = connection.getResponseCode();
			long length = -1;
			// On a 206, the total is the text after the last '/'. A missing header or a non-number
			// throws, and prepareDownload reports that as a failure.
			if (code == 206) {
				// "bytes 0-0/4194304"
				String range = connection.getHeaderField("Content-Range");
				length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
			} else if (code == 200) {
				// A 200 means the Range header was ignored, so the full Content-Length is used; it
				// is -1 when the server sends none.
				length = connection.getContentLengthLong();
			}
			// Any other code, or an unknown or zero length, throws, because the ranges cannot be
			// split without a length.
			if (length <= 0) {
				throw new IOException("响应码" + code + "，无法获得文件长度");
			}
			Logger.log("111--", "下载文件长度：" + length);
			return length;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * 上传：每个线程上传整个本地文件
	 */
	private void prepareUpload(int id, String path, int n, Handler handler) {
		// A missing path or a directory goes to fail, which counts all n threads as finished.
		File file = new File(path);
		if (!file.isFile()) {
			fail(id, n, "上传文件不存在", new FileNotFoundException(path));
			return;
		}
		DownloadTask t = new DownloadTask(path, null, handler, id);
		List<DownloadThreadBase> list = new ArrayList<DownloadThreadBase>();
		// Every thread gets the same file, so n threads send n times its length.
		for (int i = 0; i < n; i++) {
			list.add(new UploadThread(t, file, new ThreadConfig("http-upload-" + id + "-" + i)));
		}
		begin(id, t, list, file.length(), file.getName());
	}

	/**
	 * 发送消息1（长度、文件名）和2（开始时间），然后启动线程。测试已作废时什么也不做，
	 * 已终止时直接记为全部结束
	 */
	private synchronized void begin(int id, DownloadTask t, List<DownloadThreadBase> list,
			long length, String name) {
		// A stale id means stopThreads or a newer startTest ran while this test was preparing; the
		// threads are dropped without being started or counted.
		if (id != runId) {
			return;
		}
		// These threads will never start, so their slots are added to the counter directly and
		// anyone waiting on the count can finish.
		if (stopped) {
			threadCounter.add(list.size());
			return;
		}
		// threadCount is set before any start, so onThreadDone cannot compare against the default
		// of 1 and end the task after its first thread.
		t.threadCount = list.size();
		task = t;
		// Workers are registered before they start, so their onThreadFinished calls are counted.
		workers.addAll(list);
		// Messages 1 and 2 are queued on this handler before any thread starts, so the length,
		// name and start time arrive before any message 4.
		t.handler.sendMessage(t.handler.obtainMessage(1, (int) length, 0, name));
		t.handler.sendMessage(t.handler.obtainMessage(2, Long.valueOf(System.currentTimeMillis())));
		for (DownloadThreadBase w : list) {
			w.start();
		}
	}

	/**
	 * 准备失败：记1130，并把所有线程记为结束，采样循环才能退出
	 */
	private synchronized void fail(int id, int n, String what, Exception e) {
		// A stale id is ignored here as in begin, so an abandoned test cannot add to a newer
		// test's counter.
		if (id != runId) {
			return;
		}
		Logger.log("111--", what + "：" + e.getMessage());
		recordError(what, e);
		HttpActivity.businessProcess = "1130";
		// Adds the full thread number, since none of these threads will run.
		threadCounter.add(n);
	}

	/**
	 * 异常记入TestConfig.errorLog，格式同DownloadThread
	 */
	private static void recordError(String what, Exception e) {
		// errorLog is a public static field and may be null; in that case the entry is skipped.
		if (TestConfig.errorLog != null) {
			TestConfig.errorLog.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date())
					+ ",=" + what + "=" + e.getMessage() + "|detailContent");
		}
	}

	/**
	 * 上传线程：POST整个文件到TestConfig.getTestUrl()
	 */
	private class UploadThread extends DownloadThreadBase {
		private final DownloadTask task;
		private final File file;

		UploadThread(DownloadTask task, File file, ThreadConfig config) {
			super(config);
			this.task = task;
			this.file = file;
		}

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			HttpURLConnection connection = null;
			InputStream in = null;
			try {
				// Posts to TestConfig.getTestUrl(); the file path given to startTest is only the
				// source of the body.
				connection = (HttpURLConnection) new URL(TestConfig.getTestUrl()).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				long length = file.length();
				// Fixed-length streaming sends the body without buffering it in memory, and the
				// declared length must match the bytes written.
				connection.setFixedLengthStreamingMode(length);
				in = new FileInputStream(file);
				OutputStream out = connection.getOutputStream();
				byte[] buffer = new byte[TestConfig.getBufferSize()];
				long sent = 0;
				int n;
				// Cancel and the manager's stop flag are checked before each read, so a stop takes
				// effect within one buffer.
				while (!cancelled && !isStopped() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					sent += n;
					// 首包时延：本次测试第一次写出数据时发送一次消息4
					if (n > 0 && task.firstData()) {
						// startTime is taken before the connection opens, so this delay includes
						// connecting and opening the output stream.
						long lastTime = System.currentTimeMillis() - startTime;
						task.handler.sendMessage(task.handler.obtainMessage(4, Long.valueOf(lastTime)));
					}
					// Bytes count once they are written to the output stream, not when the server
					// receives them.
					addBytes(n);
				}
				// A cancelled body is incomplete, so the request is dropped instead of finished.
				if (sent == length) {
					// Closing the stream completes the body, and getResponseCode then waits for
					// the server's reply.
					out.close();
					Logger.log("111--", "上传响应码====》" + connection.getResponseCode() + " " + getName());
				}
			} catch (Exception e) {
				recordError("多线程上传过程", e);
				// Any exception sets businessProcess to "1130", the same value that fail uses.
				HttpActivity.businessProcess = "1130";
				Logger.log("111--", "多线程上传时，出现异常：" + e.getMessage());
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
				if (connection != null) {
					connection.disconnect();
				}
				// Both finish calls are in finally, so a failed or cancelled upload still counts
				// toward the counter and the task's done count.
				onThreadFinished();
				task.onThreadDone();
			}
		}
	}

	// ----计数----------------------------------------------------------

	/**
	 * 累计字节数；第一次收到数据时开始计时并置为传输中
	 */
	public void addBytes(int n) {
		// The bytes are counted before lastSpeedTime is set, so the first bytes fall into the
		// first speed interval that begins after them.
		byteCount.addAndGet(n);
		if (n > 0 && !transferring) {
			lastSpeedTime = System.currentTimeMillis();
			transferring = true;
		}
	}

	/**
	 * Downloads and uploads share byteCount, so these three getters all return the same value.
	 */
	public long getDownloadedBytes() {
		return byteCount.get();
	}

	public long getUploadedBytes() {
		return byteCount.get();
	}

	public long getTotalBytes() {
		return byteCount.get();
	}

	/**
	 * 额外字节数：分段按范围下载，没有重复的字节，总为0
	 */
	public long getExtraBytes() {
		return 0L;
	}

	public boolean isMultiThreaded() {
		return threadNum > 1;
	}

	/**
	 * 上次调用以来的速率，Mbps（字节 * 8 / 1048576 / 秒）
	 */
	public Double getCurrentSpeed() {
		long now = System.currentTimeMillis();
		long count = byteCount.get();
		// bytes is what arrived since the previous call. bytesOffset and lastSpeedTime move
		// forward below, so each call uses up its own interval.
		long bytes = count - bytesOffset;
		long last = lastSpeedTime;
		double seconds = (now - last) / 1000.0;
		// Before the first data (last == 0), or within the same millisecond, the divisor falls
		// back to one second.
		if (last == 0 || seconds <= 0) {
			seconds = 1;
		}
		bytesOffset = count;
		lastSpeedTime = now;
		// For example, 1310720 bytes over 1 s gives 1310720 * 8 / 1048576 = 10.0.
		return Double.valueOf(bytes * 8 / 1048576.0 / seconds);
	}

	public void setIntervalBytes(long bytes) {
		intervalBytes = bytes;
	}

	/**
	 * This overwrites the shared count but leaves bytesOffset unchanged.
	 */
	public void setByteCount(long count) {
		byteCount.set(count);
	}

	/**
	 * 从第一次收到数据到本次测试的线程全部结束
	 */
	public boolean isTransferring() {
		return transferring;
	}

	/**
	 * 任务的线程全部结束
	 */
	void onTaskDone(DownloadTask t) {
		// Only the current task clears transferring; after stopThreads, task != t and an abandoned
		// task's call is ignored.
		if (t == task) {
			transferring = false;
		}
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public ThreadCounter getThreadCounter() {
		return threadCounter;
	}

	/**
	 * 一个工作线程结束。已被stopThreads()放弃的线程不再计入
	 */
	public void onThreadFinished() {
		Thread current = Thread.currentThread();
		// Workers dropped by stopThreads are no longer in workers and are skipped. Calls from any
		// other kind of thread are always counted.
		if (current instanceof DownloadThreadBase && !workers.contains(current)) {
			return;
		}
		threadCounter.add(1);
	}

	/**
	 * 已启动的线程是否全部结束
	 */
	public boolean isAllFinished() {
		// With no workers, as after stopThreads or a failed prepare, this returns true.
		for (DownloadThreadBase w : workers) {
			if (w.isAlive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears only the per-test counters. runId, workers, stopped and running are left to
	 * stopThreads and reset.
	 */
	public void resetCounters() {
		byteCount.set(0);
		bytesOffset = 0;
		lastSpeedTime = 0;
		intervalBytes = 0;
		transferring = false;
		success = false;
		threadCounter.reset();
	}

	// ----线程控制--------------------------------------------------------

	/**
	 * 取消并放弃本次测试的线程；尚未启动线程的测试随之作废
	 */
	public synchronized void stopThreads() {
		// runId goes up first, so a prepare still running for this test hits the stale check in
		// begin or fail.
		runId++;
		for (DownloadThreadBase w : workers) {
			w.cancel();
		}
		// Clearing the list makes these threads' later onThreadFinished calls no-ops and hides
		// them from isAllFinished while they are still running.
		workers.clear();
		task = null;
		transferring = false;
	}

	public void release() {
		// running is cleared only after the threads are abandoned.
		stopThreads();
		running = false;
	}

	public synchronized void cancelTask(int id) {
		// An older task's id is ignored, so a stall check from an abandoned test cannot cancel the
		// current one.
		if (task != null && task.taskId == id) {
			cancelAll();
		}
	}

	/**
	 * 取消本次测试的所有线程，线程结束时仍计数
	 */
	public synchronized void cancelAll() {
		// Unlike stopThreads, this keeps the workers registered, so each one still counts as
		// finished when it ends.
		for (DownloadThreadBase w : workers) {
			w.cancel();
		}
	}

	/**
	 * 启动最多n个已创建但未启动的线程，使其能被取消并计为结束
	 */
	public synchronized void startThreads(int n) {
		int started = 0;
		for (DownloadThreadBase w : workers) {
			if (started >= n) {
				break;
			}
			// Only threads in the NEW state are started, because a second start() throws
			// IllegalThreadStateException; n caps how many are started.
			if (w.getState() == Thread.State.NEW) {
				w.start();
				started++;
			}
		}
	}

	/**
	 * 清除终止标志，启动等待中的线程
	 */
	public synchronized void resume() {
		stopped = false;
		startThreads(workers.size());
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setFileList(List list) {
		this.fileList = list;
	}

	/**
	 * 回到初始状态（teardown4test）
	 */
	public synchronized void reset() {
		// stopThreads runs first, so onThreadFinished calls from the abandoned threads are ignored
		// before the counters return to zero.
		stopThreads();
		resetCounters();
		stopped = false;
		running = false;
		threadNum = 0;
		fileList = null;
	}
}
