/*
 * Holds the state shared by one test's workers. firstData gates message 4, retryCount is shared by
 * every thread, and the done count tells DownloadManager when every worker has ended; checkStall
 * lets any worker cancel the whole task.
 */
package com.evrerel.http.download;

import android.os.Handler;

import com.evrerel.http.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载任务：一次测试的所有工作线程共用一个任务
 */
class DownloadTask {

	/** 连续读到0字节超过此时长（毫秒）视为停滞 */
	static final long STALL_LIMIT = 15000;

	/** 下载地址 */
	final String url;

	/** 保存路径，仅保存模式1、2使用 */
	final String savePath;

	/** 接收消息的handler */
	final Handler handler;

	/** 是否已收到数据（首包时延只发送一次） */
	volatile boolean dataReceived = false;

	/**
	 * 置位dataReceived；只有第一个收到（上传时写出）数据的线程得到true
	 */
	synchronized boolean firstData() {
		// Synchronized so the read and the write are one step; two threads that see data at once
		// cannot both get true.
		boolean first = !dataReceived;
		dataReceived = true;
		return first;
	}

	/** 已重试次数，所有线程共用 */
	volatile int retryCount = 0;

	/** 任务编号 */
	final int taskId;

	/** 任务的工作线程数，由DownloadManager在启动线程前设置 */
	volatile int threadCount = 1;

	/** 已结束的工作线程数 */
	private final AtomicInteger doneCount = new AtomicInteger();

	DownloadTask(String url, String savePath, Handler handler, int taskId) {
		this.url = url;
		this.savePath = savePath;
		this.handler = handler;
		this.taskId = taskId;
	}

	/**
	 * 停滞检查：startOfZeroReads为连续空读开始的时间，0表示没有空读
	 */
	void checkStall(long startOfZeroReads) {
		// For example, empty reads began at 1000 ms and it is now 16001 ms: 15001 > 15000, so the
		// task is cancelled. A value of 0 never triggers this.
		if (startOfZeroReads != 0
				&& System.currentTimeMillis() - startOfZeroReads > STALL_LIMIT) {
			Logger.log("111--", "任务" + taskId + "超过" + STALL_LIMIT + "ms没有收到数据，结束任务");
			DownloadManager.getInstance().cancelTask(taskId);
		}
	}

	/**
	 * 一个工作线程结束；全部结束时通知DownloadManager传输已停止
	 */
	void onThreadDone() {
		// This fires once the done count reaches threadCount. Any later call fires it again, and
		// onTaskDone only clears a flag.
		if (doneCount.incrementAndGet() >= threadCount) {
			DownloadManager.getInstance().onTaskDone(this);
		}
	}
}
