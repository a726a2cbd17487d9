/*
 * Daemon thread that prepares its own Looper, creates the activity's handlers on it and then loops
 * until stopHandler receives message 0.
 */
package com.evrerel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * handler线程：创建自己的Looper，在其上建立 handRun、myHandler 和 stopHandler
 */
class InitHandlerThread extends Thread {

	private HttpActivity activity;

	InitHandlerThread(HttpActivity activity) {
		this.activity = activity;
		setDaemon(true);
	}

	@Override
	public void run() {
		// prepare must come first because every handler built below binds to Looper.myLooper().
		Looper.prepare();
		activity.initHandlerAction();
		activity.myHandler = new HttpReportHandler(activity);
		activity.stopHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 消息0：结束本线程的Looper
				if (msg.what == 0)
					Looper.myLooper().quit();
			}
		};
		Looper.loop();
	}
}
