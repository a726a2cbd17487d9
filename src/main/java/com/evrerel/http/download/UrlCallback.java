package com.evrerel.http.download;

/**
 * 云平台地址获取回调，"failed"表示获取失败
 */
public interface UrlCallback {

	/** 真实的测试地址 */
	void setUrl(String url);

	/** 云平台返回的文件大小（字节） */
	void onCloudFileSize(String fileSize);
}
