/*
 * Shared string table that init loads from one properties file as UTF-8. translate looks keys up
 * in it, and release drops the instance, so the next getInstance starts with an empty table until
 * init runs again.
 */
package com.evrerel.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 多语言文字：strings.properties（中文，默认）、strings_en.properties（英文），
 * 放在init传入的类所在的包里。占位符为String.format的%s。
 */
public class LanguageManager2 {

	private static LanguageManager2 instance;

	private final Properties strings = new Properties();

	public static synchronized LanguageManager2 getInstance() {
		if (instance == null) {
			instance = new LanguageManager2();
		}
		return instance;
	}

	/**
	 * @param clazz 资源所在包的类
	 * @param languageCode "en"或以"en"开头为英文，其他为中文
	 */
	public void init(Class clazz, String languageCode) {
		String name = "strings.properties";
		if (languageCode != null && languageCode.toLowerCase().startsWith("en")) {
			name = "strings_en.properties";
		}
		// Cleared before loading, so a missing resource leaves an empty table and translate
		// returns keys unchanged.
		strings.clear();
		InputStream in = clazz.getResourceAsStream(name);
		if (in == null) {
			return;
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			strings.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 未知的key原样返回 */
	public String translate(String key) {
		return strings.getProperty(key, key);
	}

	public String translate(String key, Object... args) {
		// An unknown key is itself used as the format string.
		return String.format(translate(key), args);
	}

	public static synchronized void release() {
		instance = null;
	}
}
