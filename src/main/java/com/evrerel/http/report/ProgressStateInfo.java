/*
 * Plain holder of a run's current state: the finished and testing flags, the result and last
 * message, the test URL, and the elapsed time and speed as text. Each setter overwrites one field,
 * and unset fields stay false or null.
 */
package com.evrerel.http.report;

/**
 * 进度状态信息：测试过程中的当前状态
 */
public class ProgressStateInfo {

	private boolean finished;

	private String resultText;

	private String lastMessage;

	private String testUrl;

	private boolean testing;

	private String elapsedTime;

	private String currentSpeed;

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public void setTestUrl(String testUrl) {
		this.testUrl = testUrl;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public void setCurrentSpeed(String currentSpeed) {
		this.currentSpeed = currentSpeed;
	}
}
