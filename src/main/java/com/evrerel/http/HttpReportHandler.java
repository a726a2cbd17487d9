/*
 * Takes the engine's per-test messages on the looper thread that built it and stores their values
 * in HttpActivity's fields.
 */
package com.evrerel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 测试引擎消息：设置当前一次测试的文件长度、开始时间、首包时延
 */
class HttpReportHandler extends Handler {

	private HttpActivity activity;

	HttpReportHandler(HttpActivity activity) {
		// This must be built on a thread with a prepared Looper, as InitHandlerThread does.
		super(Looper.myLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // arg1 = 文件长度(Byte)，obj = 文件名
			activity.fileLength = msg.arg1;
			activity.filename = (String) msg.obj;
			break;
		case 2: // obj = 传输开始时间(ms)
			activity.singleStartTestTime = (Long) msg.obj;
			break;
		case 4: // obj = 首包时延(ms)
			long v = (Long) msg.obj;
			activity.singlePing = v;
			// totaldelayTime adds up every test's first-packet delay, while singlePing and
			// firstPacketTime keep only the latest one.
			activity.totaldelayTime += v;
			activity.firstPacketTime = v;
			break;
		}
	}
}
