/*
 * Handler that passes each message 11's Double[] to HttpActivity.updateReport on the looper thread
 * it was built on and ignores other messages.
 */
package com.evrerel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 每秒速率记录：消息11携带 Double[]，写入详细报告
 */
class HandRunHandler extends Handler {

	private HttpActivity activity;

	HandRunHandler(HttpActivity activity) {
		super(Looper.myLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 11)
			activity.updateReport((Double[]) msg.obj);
	}
}
