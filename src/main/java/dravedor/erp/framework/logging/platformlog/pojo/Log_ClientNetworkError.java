/*
 * Holds one failed client network request: who sent it, in which session and data area, and its
 * request id. It also records start and end moments, a duration, the class and method signature
 * called, and the request and HTTP states reported. Each moment is kept as a string plus a
 * separate SQL date and time. It does not override insert, so the inherited insert writes it
 * through the mapped statement without a month table.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * 客户端网络请求出错日志(表Log_ClientNetworkError)
 */
public class Log_ClientNetworkError extends PlatformLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	private String requestUUID;
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	/**
	 * The end moment is kept as a string and as the separate SQL date and time below; these are
	 * set independently of the start fields.
	 */
	private String endDateTime;
	private Date endDate;
	private Time endTime;
	/**
	 * Set directly by the caller; nothing here computes it from the start and end values.
	 */
	private BigDecimal duration;
	private String type;
	private String className;
	private String methodSignature;
	private String readyState;
	/**
	 * The HTTP status, ready state and status text are all held as strings, so numeric codes
	 * arrive already converted to text.
	 */
	private String httpStatus;
	private String statusText;
	private String state;
	private String remark;

	public void setServerStartId(String serverStartId) {
		this.serverStartId = serverStartId;
	}

	public void setDataArea(String dataArea) {
		this.dataArea = dataArea;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public void setRequestUUID(String requestUUID) {
		this.requestUUID = requestUUID;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public void setDuration(BigDecimal duration) {
		this.duration = duration;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethodSignature(String methodSignature) {
		this.methodSignature = methodSignature;
	}

	public void setReadyState(String readyState) {
		this.readyState = readyState;
	}

	public void setHttpStatus(String httpStatus) {
		this.httpStatus = httpStatus;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
