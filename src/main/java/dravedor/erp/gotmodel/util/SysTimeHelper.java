/*
 * Parses java.sql.Time text to whole seconds, with midnight as the shared empty time that
 * DravedorRecord.doFormat_Time substitutes for null.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Time;

import org.apache.commons.lang.StringUtils;

/**
 * 时间(java.sql.Time)帮助类，空时间为00:00:00
 */
public class SysTimeHelper {

	private static final Time TIME_NULL = Time.valueOf("00:00:00");

	/** 空时间(唯一实例，可用==比较) */
	public static Time timeNull() {
		return TIME_NULL;
	}

	/** 由HH:mm:ss(可带毫秒部分)字符串得到时间，空串返回空时间 */
	public static Time valueOf(String value) {
		// Blank or null text returns the shared TIME_NULL instance.
		if (StringUtils.isBlank(value)) {
			return TIME_NULL;
		}
		String text = value.trim();
		// Fractional seconds are dropped by cutting to 8 characters: "08:30:15.250" becomes
		// "08:30:15".
		if (text.length() > 8) {
			text = text.substring(0, 8);
		}
		try {
			// Malformed text throws IllegalArgumentException, rethrown as a WARN ERPException
			// quoting the original input.
			return Time.valueOf(text);
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("时间格式错误：%s", value), e);
		}
	}

	/** 毫秒时间对应的时分秒 */
	public static Time simpleTime(long millis) {
		// Uses the default time zone and zeroes the nanoseconds, so only hours, minutes and
		// seconds remain.
		return Time.valueOf(new Time(millis).toLocalTime().withNano(0));
	}
}
