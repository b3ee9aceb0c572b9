/*
 * Holds one page-load timing sample for a form, user and session. It stores the browser's
 * navigation, DNS, connection, request, response and DOM marks as BigDecimal values, plus one
 * string of static resource details. It is written by the inherited insert without a month table.
 * The marks are stored as given: no differences are computed here, and no order between them is
 * checked.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.math.BigDecimal;

/**
 * Performance.timing日志(表Log_PerformanceTiming)
 */
public class Log_PerformanceTiming extends PlatformLogRecord {

	private String formId;
	/**
	 * The sample's moment is kept only as a string; there is no separate SQL date or time field.
	 */
	private String startDateTime;
	private String clientSessionId;
	private String userId;
	private BigDecimal connectStart;
	private BigDecimal connectEnd;
	private BigDecimal domComplete;
	private BigDecimal domInteractive;
	private BigDecimal domContentLoadedEventStart;
	private BigDecimal domContentLoadedEventEnd;
	private BigDecimal domainLookupStart;
	private BigDecimal domainLookupEnd;
	private BigDecimal navigationStart;
	private BigDecimal requestStart;
	private BigDecimal responseStart;
	private BigDecimal responseEnd;
	/**
	 * Stays null when never set, since every mark is an object reference rather than a primitive.
	 */
	private BigDecimal secureConnectionStart;
	/**
	 * All static resource details travel in this single string, in whatever format the caller
	 * built.
	 */
	private String staticResources;

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setConnectStart(BigDecimal connectStart) {
		this.connectStart = connectStart;
	}

	public void setConnectEnd(BigDecimal connectEnd) {
		this.connectEnd = connectEnd;
	}

	public void setDomComplete(BigDecimal domComplete) {
		this.domComplete = domComplete;
	}

	public void setDomInteractive(BigDecimal domInteractive) {
		this.domInteractive = domInteractive;
	}

	public void setDomContentLoadedEventStart(BigDecimal domContentLoadedEventStart) {
		this.domContentLoadedEventStart = domContentLoadedEventStart;
	}

	public void setDomContentLoadedEventEnd(BigDecimal domContentLoadedEventEnd) {
		this.domContentLoadedEventEnd = domContentLoadedEventEnd;
	}

	public void setDomainLookupStart(BigDecimal domainLookupStart) {
		this.domainLookupStart = domainLookupStart;
	}

	public void setDomainLookupEnd(BigDecimal domainLookupEnd) {
		this.domainLookupEnd = domainLookupEnd;
	}

	public void setNavigationStart(BigDecimal navigationStart) {
		this.navigationStart = navigationStart;
	}

	public void setRequestStart(BigDecimal requestStart) {
		this.requestStart = requestStart;
	}

	public void setResponseStart(BigDecimal responseStart) {
		this.responseStart = responseStart;
	}

	public void setResponseEnd(BigDecimal responseEnd) {
		this.responseEnd = responseEnd;
	}

	public void setSecureConnectionStart(BigDecimal secureConnectionStart) {
		this.secureConnectionStart = secureConnectionStart;
	}

	public void setStaticResources(String staticResources) {
		this.staticResources = staticResources;
	}
}
