// Stand-in for the host framework's file helpers (com.zoho.framework.utils), which no registry serves.
package com.zoho.framework.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

	/** The whole file as UTF-8 text. */
	public static String getFileContentsAsString(String fileName) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
	}
}
