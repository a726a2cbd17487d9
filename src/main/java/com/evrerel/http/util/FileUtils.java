/*
 * Reads a whole file into memory and decodes it as UTF-8, turning invalid bytes into replacement
 * characters.
 */
package com.evrerel.http.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

	/** 读取整个文件文本（UTF-8） */
	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
