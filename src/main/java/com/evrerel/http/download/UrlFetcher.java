/*
 * On its own thread, fetches a test address and a file size from a JSON endpoint and always
 * reports both through UrlCallback, the size first. Each value stays "failed" unless the request
 * returns 200 with a non-empty url and filesize.
 */
package com.evrerel.http.download;

import com.evrerel.http.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 从云平台getCtpHTTPUrl地址获取真实地址和文件大小：先回调大小，再回调地址
 */
public class UrlFetcher extends Thread {

	private final String url;
	private final UrlCallback callback;

	public UrlFetcher(String url, UrlCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run() {
		String realUrl = "failed";
		String fileSize = "failed";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			Logger.log("111--", "云平台响应码：" + code);
			// Non-200 codes and any exception, including malformed JSON, leave both values as
			// "failed".
			if (code == 200) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
				// {"url":"http://host/file","filesize":"4194304"}，两项都非空才算成功
				JSONObject json = new JSONObject(body.toString("UTF-8"));
				String u = json.optString("url", "");
				String s = json.optString("filesize", "");
				// Both values must be present; one alone is dropped, so the callback never gets an
				// address without its size.
				if (!"".equals(u) && !"".equals(s)) {
					realUrl = u;
					fileSize = s;
				}
			}
		} catch (Exception e) {
			Logger.log("111--", "云平台获取地址出现异常：" + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Called after the try, so failures are still reported; the callbacks run on this fetcher
		// thread.
		callback.onCloudFileSize(fileSize);
		callback.setUrl(realUrl);
	}
}
