/*
 * Holds one sample of browser JavaScript heap figures for a form, user and session. It is written
 * by the inherited insert without a month table.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.math.BigDecimal;

/**
 * Performance.memory日志(表Log_PerformanceMemory)
 */
public class Log_PerformanceMemory extends PlatformLogRecord {

	private String formId;
	private String clientSessionId;
	private String userId;
	/**
	 * The only time field, kept as a string; no separate SQL date or time is recorded here.
	 */
	private String startDateTime;
	/**
	 * The limit, total and used sizes are BigDecimal values passed through as given; nothing here
	 * checks that used does not exceed total or the limit.
	 */
	private BigDecimal jsHeapSizeLimit;
	private BigDecimal totalJSHeapSize;
	private BigDecimal usedJSHeapSize;

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setJsHeapSizeLimit(BigDecimal jsHeapSizeLimit) {
		this.jsHeapSizeLimit = jsHeapSizeLimit;
	}

	public void setTotalJSHeapSize(BigDecimal totalJSHeapSize) {
		this.totalJSHeapSize = totalJSHeapSize;
	}

	public void setUsedJSHeapSize(BigDecimal usedJSHeapSize) {
		this.usedJSHeapSize = usedJSHeapSize;
	}
}
