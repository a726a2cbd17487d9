/*
 * Carries the name given to each worker thread.
 */
package com.evrerel.http.download;

/**
 * 线程配置：工作线程所需的参数
 */
class ThreadConfig {

	/** 线程名称 */
	final String name;

	ThreadConfig(String name) {
		this.name = name;
	}
}
