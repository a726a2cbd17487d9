/*
 * SUMMARYTITLE writes the row saved by the latest addDetail, and RECORD or close discards it. A
 * row is therefore written once per addDetail unless SUMMARYTITLE is called again before RECORD.
 * HEADER writes the column lines of both files, and writeRecord adds one detail line per call.
 */
package com.evrerel.http.report;

import android.content.Context;

import com.evrerel.http.util.Logger;
import com.evrerel.http.util.TestConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * 报告写入：每次测试一行写入概要报告，每秒一条记录写入详细报告。
 * 文件每次写入时以追加方式打开，路径为空时只写入列表。
 */
public class DetailReportWriter {

	/** 与 HttpActivity.HEADER / SUMMARYTITLE / RECORD 对应 */
	private static final int HEADER = 0;
	private static final int SUMMARYTITLE = 1;
	private static final int RECORD = 3;

	/** 最后一次 addDetail 的一行数据 */
	private String detailRow;

	/** 报告路径取自TestConfig，不需要context */
	public DetailReportWriter(Context context) {
	}

	/** 保存一次测试的结果行 */
	public void addDetail(String dateTime, String netType, String protocol, String method,
			long ping, String avgSpeed, String maxSpeed, String elapsed, String successRate,
			int success, int fail, String resolveUrl, String size, long firstPacket,
			String businessCode, String testCode, String testAddress, String ip,
			String networkInfo, String signalInfo, String cellInfo, String backTraffic) {
		// Joins 22 fields in the same order as the HEADER columns. Values go in unquoted, so a
		// comma inside one shifts the columns after it.
		detailRow = dateTime + "," + netType + "," + protocol + "," + method + "," + ping + ","
				+ avgSpeed + "," + maxSpeed + "," + elapsed + "," + successRate + "," + success + ","
				+ fail + "," + resolveUrl + "," + size + "," + firstPacket + "," + businessCode + ","
				+ testCode + "," + testAddress + "," + ip + "," + networkInfo + "," + signalInfo + ","
				+ cellInfo + "," + backTraffic;
	}

	public void writeSection(int section, boolean mbps) {
		if (section == HEADER) {
			// mbps changes only the unit text in the headers; no values are converted here.
			String unit = mbps ? "Mbps" : "Kbps";
			append(TestConfig.getSummaryReportPath(), "time,networkType,protocol,method,ping(ms),avgSpeed("
					+ unit + "),maxSpeed(" + unit + "),elapsed(ms),successRate,success,fail,resolveUrl,"
					+ "size(MB),firstPacket(ms),businessCode,testCode,testAddress,ip,networkInfo,"
					+ "signalInfo,cellInfo,backTraffic");
			append(TestConfig.detailReportPath, "time,speed(" + unit + ")");
		} else if (section == SUMMARYTITLE) {
			// Nothing is written unless addDetail has run since the last RECORD or close.
			if (detailRow == null)
				return;
			append(TestConfig.getSummaryReportPath(), detailRow);
			List list = TestConfig.summaryReportList;
			if (list != null)
				list.add(detailRow);
		} else if (section == RECORD) {
			// 测试结束，文件每次写入时已关闭
			detailRow = null;
		}
	}

	/** 每秒一条详细记录 */
	public void writeRecord(String time, String speed) {
		String line = time + "," + speed;
		append(TestConfig.detailReportPath, line);
		// 在 teardown4test 之后列表可能为 null
		List list = TestConfig.detailReportList;
		if (list != null)
			list.add(line);
	}

	public void close() {
		detailRow = null;
	}

	private void append(String path, String line) {
		if (path == null || path.length() == 0)
			return;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			// Missing parent directories are created before the file is opened.
			if (parent != null && !parent.exists())
				parent.mkdirs();
			// Opened in append mode with UTF-8 and '\n' line endings; the writer is closed in
			// finally even when the write fails.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			// Errors are logged and not thrown, so a bad report path does not interrupt the
			// caller.
			Logger.log("111--", "写报告文件出错：" + e.getMessage());
		}
	}
}
