/*
 * Holds the timing of one XmlHttpRequest made from a form: its URL and request name, the DNS,
 * connection, request and response marks, and the decoded body size. It is written by the
 * inherited insert without a month table. All figures are BigDecimal values stored as passed in,
 * with no derived durations.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.math.BigDecimal;

/**
 * XmlHttpRequest性能日志(表Log_PerformanceXmlHttpRequest)
 */
public class Log_PerformanceXmlHttpRequest extends PlatformLogRecord {

	private String formId;
	private String clientSessionId;
	private String userId;
	private String startDateTime;
	/**
	 * The URL and request name are stored separately and set independently.
	 */
	private String url;
	private String requestName;
	private BigDecimal connectStart;
	private BigDecimal connectEnd;
	private BigDecimal domainLookupStart;
	private BigDecimal domainLookupEnd;
	private BigDecimal requestStart;
	private BigDecimal responseStart;
	private BigDecimal responseEnd;
	/**
	 * Stored as given; nothing here relates it to the timing marks.
	 */
	private BigDecimal decodedBodySize;
	private BigDecimal secureConnectionStart;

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

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public void setConnectStart(BigDecimal connectStart) {
		this.connectStart = connectStart;
	}

	public void setConnectEnd(BigDecimal connectEnd) {
		this.connectEnd = connectEnd;
	}

	public void setDomainLookupStart(BigDecimal domainLookupStart) {
		this.domainLookupStart = domainLookupStart;
	}

	public void setDomainLookupEnd(BigDecimal domainLookupEnd) {
		this.domainLookupEnd = domainLookupEnd;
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

	public void setDecodedBodySize(BigDecimal decodedBodySize) {
		this.decodedBodySize = decodedBodySize;
	}

	public void setSecureConnectionStart(BigDecimal secureConnectionStart) {
		this.secureConnectionStart = secureConnectionStart;
	}
}
