/*
 * Mutable holder that a run fills through its setters; getProgressInfo renders it as one
 * comma-separated key=value line, and toString adds the "progress|" prefix.
 */
package com.evrerel.http.report;

/**
 * 进度计划信息：第几个地址、第几次、总步数、百分比、速率、时长、传输量
 */
public class ProgressScheduleInfo {

	/** 总步数 = 次数 × 地址数 */
	private int total;

	/** 当前地址序号，从1开始 */
	private int urlIndex;

	/** 当前地址的第几次，从1开始 */
	private int runIndex;

	private String currentSpeed;

	private double percent;

	/** 本次已用时长，毫秒 */
	private long elapsedTime;

	/** 已传输字节数 */
	private long bytes;

	/** 文件长度，字节 */
	private int fileLength;

	public void setTotal(int total) {
		this.total = total;
	}

	public void setUrlIndex(int urlIndex) {
		this.urlIndex = urlIndex;
	}

	public void setRunIndex(int runIndex) {
		this.runIndex = runIndex;
	}

	public void setCurrentSpeed(String currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * bytes and fileLength are set together, so the transferred pair always comes from the same
	 * moment.
	 */
	public void setTransferred(long bytes, int fileLength) {
		this.bytes = bytes;
		this.fileLength = fileLength;
	}

	/** 进度信息，例如 url=1,run=2,total=4,percent=45.3%,speed=12.5,elapsed=3000ms,transferred=1234/5678 */
	public String getProgressInfo() {
		// percent prints as a raw double (45.0, not 45), and an unset currentSpeed prints as
		// "null".
		return "url=" + urlIndex + ",run=" + runIndex + ",total=" + total
				+ ",percent=" + percent + "%,speed=" + currentSpeed
				+ ",elapsed=" + elapsedTime + "ms,transferred=" + bytes + "/" + fileLength;
	}

	@Override
	public String toString() {
		return "progress|" + getProgressInfo();
	}
}
