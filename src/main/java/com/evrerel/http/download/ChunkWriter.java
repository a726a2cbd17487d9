/*
 * Writes the queued buffers in list order at the RandomAccessFile's current position, e.getValue()
 * bytes from each map entry, and then empties the queue and clears the download thread's spilled
 * flag.
 */
package com.evrerel.http.download;

import com.evrerel.http.util.Logger;

import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * 分片写入线程：按顺序写入队列中的分片，完成后清空队列并清除线程的溢出标志
 */
class ChunkWriter extends Thread {

	/** 分片队列，每个分片为 缓冲区 -> 有效字节数 */
	private final List chunks;
	private final RandomAccessFile file;
	private final DownloadThread thread;

	ChunkWriter(List chunks, RandomAccessFile file, DownloadThread thread) {
		this.chunks = chunks;
		this.file = file;
		this.thread = thread;
	}

	@Override
	public void run() {
		try {
			for (Object o : chunks) {
				Map<byte[], Integer> chunk = (Map<byte[], Integer>) o;
				for (Map.Entry<byte[], Integer> e : chunk.entrySet()) {
					file.write(e.getKey(), 0, e.getValue());
				}
			}
		} catch (Exception e) {
			Logger.log("111--", "分片写入文件出现异常：" + e.getMessage());
		} finally {
			// Clearing in finally means a failed write still empties the queue.
			chunks.clear();
			// The download thread waits on this flag, so it is cleared even after a failed write.
			thread.spilled = false;
		}
	}
}
