/*
 * Wraps Android TrafficStats byte counters: bytes sent and received per uid, and the whole
 * device's received plus sent total.
 */
package com.evrerel.http.util;

import android.net.TrafficStats;

/** 流量统计，单位：Byte */
public class TrafficCounter {

	public static long getUidTxBytes(int uid) {
		return TrafficStats.getUidTxBytes(uid);
	}

	public static long getUidRxBytes(int uid) {
		return TrafficStats.getUidRxBytes(uid);
	}

	/** 整个手机的上行+下行字节数 */
	public static long getTotalBytes() {
		return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	}
}
