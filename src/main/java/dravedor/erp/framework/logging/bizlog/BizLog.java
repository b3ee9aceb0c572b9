/*
 * Holds one business log entry: who did which operation, with what content. It is stamped at
 * construction and rendered as one pipe-separated line.
 */
package dravedor.erp.framework.logging.bizlog;

import dravedor.erp.framework.logging.utils.DateTimeUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 业务日志：谁在何时做了什么
 */
public class BizLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed when the object is built, so a slow appender still writes the creation time, not the
	 * write time.
	 */
	private final Date logTime = new Date();

	private final String userId;

	private final String operation;

	private final String content;

	public BizLog(String userId, String operation, String content) {
		this.userId = userId;
		this.operation = operation;
		this.content = content;
	}

	@Override
	public String toString() {
		// Null fields appear as the text "null" through string concatenation.
		return DateTimeUtils.formatToMillisecond(logTime) + "|" + userId + "|" + operation + "|" + content;
	}
}
