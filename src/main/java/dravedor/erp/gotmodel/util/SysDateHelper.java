/*
 * Creates, normalises and inspects java.sql.Date values, treating null and the sentinel day alike
 * as the empty date. valueOf returns the single DATE_NULL instance for each empty input, the same
 * instance DravedorRecord.doFormat_Date substitutes.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Date;
import java.time.LocalDate;

import org.apache.commons.lang.StringUtils;

/**
 * 日期(java.sql.Date)帮助类，空日期为1900-01-01
 */
public class SysDateHelper {

	private static final Date DATE_NULL = Date.valueOf("1900-01-01");

	/** 空日期(唯一实例，可用==比较) */
	public static Date dateNull() {
		return DATE_NULL;
	}

	/** 是否为空日期 */
	public static boolean isNull(Date date) {
		// Compares by calendar day, so a different Date instance on the sentinel day also counts
		// as empty.
		return date == null || date.toLocalDate().equals(DATE_NULL.toLocalDate());
	}

	/** 当天日期 */
	public static Date today() {
		return Date.valueOf(LocalDate.now());
	}

	/**
	 * 由yyyy-MM-dd(可带时间部分)字符串得到日期，空串返回空日期
	 */
	public static Date valueOf(String value) {
		if (StringUtils.isBlank(value)) {
			return DATE_NULL;
		}
		String text = value.trim();
		// Keeps only the first 10 characters, dropping any time part; malformed text makes
		// Date.valueOf throw, rethrown as a WARN ERPException.
		if (text.length() > 10) {
			text = text.substring(0, 10);
		}
		try {
			Date date = Date.valueOf(text);
			// Text naming the sentinel day yields the shared instance, not a new one.
			return isNull(date) ? DATE_NULL : date;
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("日期格式错误：%s", value), e);
		}
	}

	/** 毫秒时间对应的日期(去掉时间部分) */
	public static Date simpleDate(long millis) {
		// Uses the default time zone to find the day, then rebuilds a Date at its midnight.
		return Date.valueOf(new Date(millis).toLocalDate());
	}

	/** 日期加减天数 */
	public static Date add(Date date, int days) {
		// Negative days subtract; a null date throws NullPointerException.
		return Date.valueOf(date.toLocalDate().plusDays(days));
	}

	public static int getYear(Date date) {
		return date.toLocalDate().getYear();
	}

	public static int getMonth(Date date) {
		// Months run from 1 to 12, not from 0 as in java.util.Calendar.
		return date.toLocalDate().getMonthValue();
	}
}
