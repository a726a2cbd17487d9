/*
 * One test's result as strings that are fixed in the constructor; JsonUtil.toJsonArray writes them
 * under keys equal to the field names.
 */
package com.evrerel.http.model;

/**
 * 单次测试的结果记录，由JsonUtil.toJsonArray写入最终KPI的reslist
 */
public class ResultRecord {

	public final String taskName;
	public final String pageTitle;
	public final String statusCode;
	public final String url;
	public final String resourceCount;
	/** 资源列表的JSON文本 */
	public final String resources;
	public final String ip;

	public ResultRecord(String taskName, String pageTitle, String statusCode, String url,
			String resourceCount, String resources, String ip) {
		this.taskName = taskName;
		this.pageTitle = pageTitle;
		this.statusCode = statusCode;
		this.url = url;
		this.resourceCount = resourceCount;
		this.resources = resources;
		this.ip = ip;
	}
}
