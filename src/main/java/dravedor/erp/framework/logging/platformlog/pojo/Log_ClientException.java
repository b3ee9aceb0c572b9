/*
 * Holds one client-side exception report: data area, user, session, when it started and the stack
 * text. It does not override insert, so the inherited insert writes it through the mapped
 * statement without choosing a month table.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.sql.Date;
import java.sql.Time;

/**
 * 客户端异常日志(表Log_ClientException)
 */
public class Log_ClientException extends PlatformLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	/**
	 * The start moment is stored as this string and again as the SQL date and time below; each is
	 * set separately.
	 */
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	/**
	 * The stack text is kept whole in one string.
	 */
	private String stackInfo;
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

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public void setStackInfo(String stackInfo) {
		this.stackInfo = stackInfo;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
