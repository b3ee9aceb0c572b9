/*
 * Extends commons-io FileUtils with a settable work directory: getTempDirectory returns it once
 * set and otherwise the commons-io default; setting null brings back the default.
 */
package dravedor.erp.framework.util;

import java.io.File;

/**
 * 文件工具，在commons-io的基础上保存数字域的工作目录
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	private static File tempDirectory;

	/** 数字域工作目录，启动时由ERPServer设置 */
	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
	}

	public static File getTempDirectory() {
		return tempDirectory != null ? tempDirectory : org.apache.commons.io.FileUtils.getTempDirectory();
	}
}
