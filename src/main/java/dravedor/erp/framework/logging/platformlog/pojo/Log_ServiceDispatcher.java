/*
 * Holds one service call record: the caller, session, data area and request id, start and end
 * moments, duration, and the class and method signature invoked. Each moment is kept as a string
 * plus a separate SQL date and time. insert overrides the base behaviour and routes the row to a
 * month table chosen from startDate.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * DravedorService服务日志，按月分表Log_ServiceDispatcher_yyyyMM
 */
public class Log_ServiceDispatcher extends PlatformLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientSessionId;
	private String requestUUID;
	private String startDateTime;
	/**
	 * Also selects the month table in insert, so it must be set before insert is called.
	 */
	private Date startDate;
	private Time startTime;
	private String endDateTime;
	private Date endDate;
	private Time endTime;
	private BigDecimal duration;
	/**
	 * The field and its setter keep the spelling classQualifieldName, which any mapping that reads
	 * this field must use as written.
	 */
	private String classQualifieldName;
	private String methodSignature;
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

	public void setClassQualifieldName(String classQualifieldName) {
		this.classQualifieldName = classQualifieldName;
	}

	public void setMethodSignature(String methodSignature) {
		this.methodSignature = methodSignature;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public void insert() {
		// Only startDate picks the table, so a call that ends in a later month still lands in its
		// start month's Log_ServiceDispatcher_yyyyMM table.
		insertMonthly(startDate);
	}
}
