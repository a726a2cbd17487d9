/*
 * Decodes a Base64 list entry to UTF-8 text; any input the decoder rejects comes back unchanged.
 */
package com.evrerel.http.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UrlDecoder {

	/** 以"="结尾的列表项是Base64编码的地址；不是合法Base64时原样返回 */
	public static String decode(String s) {
		try {
			return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
