/*
 * Supplies the single empty Timestamp that DravedorRecord.doFormat_DateTime substitutes for null.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Timestamp;

/**
 * 日期时间(java.sql.Timestamp)帮助类，空日期时间为1900-01-01 00:00:00
 */
public class SysDateTimeHelper {

	private static final Timestamp DATETIME_NULL = Timestamp.valueOf("1900-01-01 00:00:00");

	/** 空日期时间(唯一实例，可用==比较) */
	public static Timestamp dateTimeNull() {
		return DATETIME_NULL;
	}
}
