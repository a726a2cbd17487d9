/*
 * Writes every call to logcat, and appends a timestamped CRLF line to the file only when logPath
 * is non-empty.
 */
package com.evrerel.http.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志：输出到logcat，设置了TestConfig.logPath时同时追加到该文件
 */
public class Logger {

	/** 为true时输出debug日志 */
	public static boolean debugEnabled = false;

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
		String path = TestConfig.logPath;
		if (path == null || path.length() == 0) {
			return;
		}
		// A new SimpleDateFormat on each call, because that class is not thread-safe and log runs
		// on many threads.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date())
				+ " " + tag + " " + msg + "\r\n";
		// Locking on the class keeps lines from different threads whole in the file.
		synchronized (Logger.class) {
			try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
				w.write(line);
			} catch (IOException e) {
				// File errors go to logcat as warnings and are not thrown.
				Log.w(tag, "log file: " + e.getMessage());
			}
		}
	}

	public static void debug(String tag, String msg) {
		if (debugEnabled) {
			log(tag, msg);
		}
	}
}
