/*
 * Reads the active network from ConnectivityManager. With no service or no active network, the
 * type is "NONE" and availability is false.
 */
package com.evrerel.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/** 当前网络类型名，如"WIFI"、"MOBILE"，无网络时为"NONE" */
	public static String getNetworkType(Context context) {
		NetworkInfo info = activeInfo(context);
		return info == null ? "NONE" : info.getTypeName();
	}

	/** 当前网络是否已连接 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeInfo(context);
		// A network that is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
