/*
 * Downloads one byte range of task.url over HTTP and, depending on TestConfig's download mode,
 * writes it straight into the shared save file at its offset, queues chunks for ChunkWriter
 * threads, or reads and discards it. Every mode reports each read to DownloadManager.addBytes and
 * advances range.downloaded, so a retry resumes where the last attempt stopped. When it finishes,
 * or once retries run out, run() signals DownloadManager.onThreadFinished and
 * controller.onThreadDone. The spilled flag and both chunk queues are shared with the ChunkWriter
 * threads this object is handed to, and reset() clears them.
 */
package com.evrerel.http.download;

import android.os.Message;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.Logger;
import com.evrerel.http.util.TestConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载线程
 */
class DownloadThread extends DownloadThreadBase implements DownloadControl {

	/**
	 * 下载任务
	 */
	final DownloadTask task;

	/**
	 * 下载信息
	 */
	public ByteRange range;

	{
		// Instance initializer runs before the constructor body, so the queues exist before
		// saveChunks or reset can touch them.
		pendingChunks = new CopyOnWriteArrayList<Map<byte[], Integer>>();
		mergedChunks = new CopyOnWriteArrayList<Map<byte[], Integer>>();
		spilled = false;
	}

	/**
	 * 下载连接
	 */
	private HttpURLConnection connection;
	private long startTime = 0;
	
	private DownloadTask controller;

	public DownloadThread(DownloadTask task, ByteRange range,
			ThreadConfig config,DownloadTask controller) {
		super(config);
		this.task = task;
		this.range = range;
		this.controller = controller;
	}

	/**
	 * 取消下载
	 */
	@Override
	public void cancel() {
		this.cancelled = true;
	}

	// ----对象一级的控制变量，可以通过reset()方法重置---------------------
	boolean spilled;
	/** 待缓存下载队列 */
	CopyOnWriteArrayList pendingChunks;
	/** 早期下载分片队列 */
	CopyOnWriteArrayList mergedChunks;

	/**
	 * 下载流程2： 存储下载数据
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void saveChunks(InputStream in) throws IOException,
			InterruptedException {
		RandomAccessFile threadfile = new RandomAccessFile(task.savePath,"rwd");
		// Resumes at start plus bytes already counted, e.g. start=1000, downloaded=200 writes from
		// offset 1200.
		threadfile.seek(range.downloaded + range.start);
		byte[] buffer = new byte[TestConfig.getBufferSize()];
		int offset = 0;
		long total = 0;
		long received = 0;
		Map<byte[], Integer> chunk = new HashMap<byte[], Integer>();
		while ((offset = in.read(buffer)) != -1 && !cancelled && !DownloadManager.getInstance().isStopped()) {
			// Short-circuit order means firstData() is only consulted for a non-empty read while
			// the task has not yet seen data; the what=4 message carries milliseconds since run()
			// began.
			if(offset!=0&&task.dataReceived==false&&task.firstData()){
				long lastTime=System.currentTimeMillis()-startTime;
				Message msg =new Message();
				msg.what=4;
				msg.obj=lastTime;
				task.handler.sendMessage(msg);
			}
			DownloadManager.getInstance().addBytes(offset);
			received += offset;
			// 每个分片使用独立的Map，避免队列中的分片互相覆盖
			chunk = new HashMap<byte[], Integer>();
			chunk.put(buffer, offset);
			total += offset;
			// 累计超过3MB时起线程写入文件
			if (total < 3145728L) {
				pendingChunks.add(chunk);
			} else {
				if (spilled) {
					pendingChunks.add(chunk);
				} else {
					pendingChunks.add(chunk);

					spilled = true; // 标志溢出

					// -------------------------------------
					mergedChunks.addAll(pendingChunks);
					// 清空待缓存队列
					pendingChunks.clear();
					new ChunkWriter(mergedChunks, threadfile,
							this).start();
					// -------------------------------------

					total = 0;
				}
			}
			// A fresh buffer is needed because the previous one is still referenced by a queued
			// chunk, and reusing it would overwrite data not yet written.
			buffer = new byte[TestConfig.getBufferSize()];
		}
		// 等待溢出数据处理完毕
		while (spilled) {
			// Polls until another holder of this object sets spilled back to false, for example
			// through reset(); nothing in this loop changes it.
			sleep(20);
		}
		// 保存剩余数据
		if (!pendingChunks.isEmpty()) {
			// Calls run() directly rather than start(), so the remaining chunks are written on
			// this thread before the file is closed below.
			new ChunkWriter(pendingChunks, threadfile,
					this).run();
		}
		threadfile.close();
		// range.downloaded grows only after all writes, so an exception mid-stream leaves the
		// resume offset unchanged.
		range.downloaded += received;
	}

	public void saveToFile(InputStream in, long stime, boolean islong)
			throws IOException {
		RandomAccessFile threadfile = new RandomAccessFile(task.savePath,"rwd");
		threadfile.seek(range.downloaded + range.start);
		byte[] buffer = new byte[TestConfig.getBufferSize()];
		int offset = 0;
		try {
			while ((offset = in.read(buffer)) != -1 && !cancelled && !DownloadManager.getInstance().isStopped()) {
				if (offset != 0) {
					if (task.dataReceived == false && task.firstData()) {
						long lastTime = System.currentTimeMillis() - startTime;
						Message msg = new Message();
						msg.what = 4;
						msg.obj = lastTime;
						task.handler.sendMessage(msg);
					}
					// stime and islong mark when a run of zero-length reads began; checkStall
					// receives that start time, and any non-empty read clears it.
					stime = 0;
					islong = true;
				} else {
					if (islong) {
						stime = System.currentTimeMillis();
						islong = false;
					}
					task.checkStall(stime);

				}
				// Advanced per read so a retry's Range header starts after the bytes already
				// handled.
				range.downloaded += offset;
				threadfile.write(buffer, 0, offset);
				DownloadManager.getInstance().addBytes(offset);
			}
		} finally {
			in.close();
			threadfile.close();
		}

	}

	public void downloadWithoutSaving(InputStream in, long stime,
			boolean islong, String pName) throws IOException {
		int offset = 0;
		byte[] buffer = new byte[TestConfig.getBufferSize()];
		long fileSize = 0;
		while ((offset = in.read(buffer)) != -1 && !cancelled  && !DownloadManager.getInstance().isStopped()) {
			if (offset != 0) {
				if (task.dataReceived == false && task.firstData()) {
					long lastTime = System.currentTimeMillis() - startTime;
					Message msg = new Message();
					msg.what = 4;
					msg.obj = lastTime;
					task.handler.sendMessage(msg);
				}
				stime = 0;
				islong = true;
			} else {
				if (islong) {
					stime = System.currentTimeMillis();
					islong = false;
				}
				task.checkStall(stime);
			}
			DownloadManager.getInstance().addBytes(offset);
			fileSize = fileSize + offset;
			// Nothing is stored, yet downloaded still advances so retries and byte counting match
			// the saving modes.
			range.downloaded += offset;
		}
		Logger.log("111--", "多线程下载--不保存文件--线程名称== " + pName
				+ "==线程下载量==" + fileSize);
		in.close();
	}

	/**
	 * 重置状态
	 */
	@Override
	public void reset() {
		this.spilled = false;
		this.mergedChunks.clear();
		if (pendingChunks != null) {
			pendingChunks.clear();
		}
	}

	@Override
	public void run() {
		try {
			startTime = System.currentTimeMillis();
			URL url = new URL(task.url);
			// 多线程下载时禁用连接复用
			System.setProperty("http.keepAlive", "false");
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("GET");

			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);

			// Range end is inclusive, e.g. start=0, downloaded=500, end=999 sends "bytes=500-999".
			connection.setRequestProperty("Range", "bytes="
					+ (range.downloaded + range.start) + "-" + range.end);
			connection.connect();
			
			Logger.log("111--", "多线程测试，线程" + this.getName()
					+ ",下载字节范围：(" + (range.downloaded + range.start) + "-" + range.end+")");

			InputStream in = connection.getInputStream();
			Logger.log("111--", "多线程下载响应码====》"+connection.getResponseCode());
			// Mode 1 writes synchronously, mode 2 uses the chunk queues, and any other value
			// discards the data.
			if (TestConfig.getDownloadMode() == 1) {
				Logger.log("111--", "多线程下载开始，起线程保存文件");
				saveToFile(in, 0, true);
			} else if (TestConfig.getDownloadMode() == 2) {
				Logger.log("111--", "多线程异步下载开始，起线程保存文件");
				saveChunks(in);
			} else {
				Logger.log("111--", "多线程下载开始，不保存文件");
				downloadWithoutSaving(in, 0, true, this.getName());
			}
			
			DownloadManager.getInstance().onThreadFinished();
			
			controller.onThreadDone();
			
			Logger.log("111--", "多线程下载正常结束 "+ this.getName());
			Logger.log("111--", "多线程下载停止的线程数 "+DownloadManager.getInstance().getThreadCounter().getFinishedCount());

		} catch (Exception e) {
			if (TestConfig.errorLog != null) {
				TestConfig.errorLog.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date())+","+"=多线程下载过程="+e.getMessage()+"|"+"detailContent");
			}
			// retryCount belongs to the task, so every thread of the task draws on the same limit;
			// a stop request from DownloadManager also prevents retrying.
			if (task.retryCount < TestConfig.getMaxRetries()
					&& !DownloadManager.getInstance().isStopped()) {
				Logger.log("111--", "多线程下载时，出现异常开始重试");
				task.retryCount++;
				// retryCount belongs to the task, so all its threads share one retry limit. The
				// failed connection is disconnected first; the nested call disconnects its own.
				if (connection != null) {
					connection.disconnect();
				}
				// Retries recursively on the same thread, resetting startTime and reconnecting
				// from the updated resume offset.
				run();
			} else {
				// 下载过程出现异常记录
				HttpActivity.businessProcess = "1130";
				
				Logger.log("111--", "多线程下载时，出现异常："+e.getMessage());
				e.printStackTrace();

				// Exhausted retries cancel the whole task and mark the manager as not running, not
				// just this range.
				DownloadManager.getInstance().cancelTask(task.taskId);
				
				DownloadManager.getInstance().setRunning(false);
				DownloadManager.getInstance().onThreadFinished();

				controller.onThreadDone();
				
				Logger.log("111--", "多线程下载停止的线程数 "+DownloadManager.getInstance().getThreadCounter().getFinishedCount());
			}
		} finally {
			// Runs after each nested retry too, clearing the field so outer frames skip a second
			// disconnect.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}		}
	}
}
