/*
 * Formats dates for log output, for date and time columns, and for month-table suffixes, returning
 * an empty string for a null date.
 */
package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志中的日期时间格式
 */
public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/** yyyy-MM-dd HH:mm:ss.SSS */
	public static String formatToMillisecond(Date date) {
		return format(date, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	/** yyyy-MM-dd */
	public static String formatToDate(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	/** HH:mm:ss */
	public static String formatToTime(Date date) {
		return format(date, "HH:mm:ss");
	}

	/** yyyyMM，按月分表的表名后缀 */
	public static String formatToMonth(Date date) {
		return format(date, "yyyyMM");
	}

	private static String format(Date date, String pattern) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. A
		// null date yields an empty string, not an exception.
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}
}
