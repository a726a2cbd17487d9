package com.evrerel.http.download;

/**
 * 下载控制接口
 */
interface DownloadControl {

	/** 取消下载 */
	void cancel();

	/** 重置状态 */
	void reset();
}
