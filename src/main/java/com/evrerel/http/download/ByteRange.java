/*
 * Holds one worker's inclusive byte range and its progress, so the bytes left are end - start + 1
 * - downloaded.
 */
package com.evrerel.http.download;

/**
 * 下载信息：一个线程负责的字节范围
 */
class ByteRange {

	/** 起始位置 */
	long start;

	/** 结束位置（包含） */
	long end;

	/** 已下载字节数，重试时从start + downloaded续传 */
	long downloaded;

	ByteRange(long start, long end, long downloaded) {
		this.start = start;
		this.end = end;
		this.downloaded = downloaded;
	}
}
