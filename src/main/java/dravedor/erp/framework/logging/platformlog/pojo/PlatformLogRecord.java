/*
 * Base type for every platform log row. insert writes this object through the mapped statement
 * named after the concrete class. Subclasses that log to month tables override insert to call
 * insertMonthly, which first ensures the target table exists and then writes.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import dravedor.erp.framework.logging.utils.DateTimeUtils;

import java.util.Date;

import org.apache.ibatis.session.SqlSession;

/**
 * 平台日志记录的基类：经MyBatis语句"类名.insert"写入日志库
 */
public abstract class PlatformLogRecord {

	/** 按月分表的日志写入的表：类的简单名_yyyyMM */
	private String logTableName;

	public void insert() {
		write();
	}

	/** 写入date所在月的表，表不存在时按类的简单名的表结构建立 */
	protected void insertMonthly(Date date) {
		String schemaName = getClass().getSimpleName();
		logTableName = schemaName + "_" + DateTimeUtils.formatToMonth(date);
		// The schema check comes before the write, so the insert never targets a month table that
		// has not been created yet.
		PlatformLogDAO.getInstance().ensureSchema(logTableName, schemaName);
		write();
	}

	private void write() {
		try (SqlSession session = PlatformLogDAO.getInstance().openSession(true)) {
			// The statement id is the fully qualified class name plus ".insert", for example
			// dravedor.erp.framework.logging.platformlog.pojo.Log_UserLogin.insert;
			// try-with-resources closes the session even if the insert throws.
			session.insert(getClass().getName() + ".insert", this);
		}
	}
}
