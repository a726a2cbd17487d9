/*
 * Turns lists into org.json arrays: toJsonString wraps any list's elements, and toJsonArray maps
 * each ResultRecord to an object keyed by its field names.
 */
package com.evrerel.http.util;

import com.evrerel.http.model.ResultRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/** 列表转JSON数组文本 */
	public static String toJsonString(List list) {
		return new JSONArray(list).toString();
	}

	/** 每条ResultRecord一个JSONObject */
	public static JSONArray toJsonArray(List list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object o : list) {
			// Every element must be a ResultRecord or the cast throws. A null field's key is left
			// out, because put with null removes the mapping.
			ResultRecord r = (ResultRecord) o;
			JSONObject obj = new JSONObject();
			obj.put("taskName", r.taskName);
			obj.put("pageTitle", r.pageTitle);
			obj.put("statusCode", r.statusCode);
			obj.put("url", r.url);
			obj.put("resourceCount", r.resourceCount);
			obj.put("resources", r.resources);
			obj.put("ip", r.ip);
			array.put(obj);
		}
		return array;
	}
}
