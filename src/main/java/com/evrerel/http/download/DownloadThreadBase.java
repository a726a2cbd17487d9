/*
 * Base for worker threads: named from ThreadConfig, daemon so it never keeps the process alive,
 * and stopped through a volatile flag.
 */
package com.evrerel.http.download;

/**
 * 工作线程基类：按配置命名，守护线程
 */
abstract class DownloadThreadBase extends Thread {

	/**
	 * 取消标志，工作线程在每次读写之间检查
	 */
	protected volatile boolean cancelled = false;

	DownloadThreadBase(ThreadConfig config) {
		super(config.name);
		setDaemon(true);
	}

	/**
	 * 取消：线程在下一次检查时结束
	 */
	public void cancel() {
		this.cancelled = true;
	}
}
