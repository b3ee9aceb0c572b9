/*
 * Holds one server start record: the start id, framework version, debug and web-dynamic flags,
 * start moment and startup duration, and the host's address, name and operating system. It is
 * written by the inherited insert without a month table.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.sql.Date;
import java.sql.Time;

/**
 * 服务启动日志(表Log_ServerStart)
 */
public class Log_ServerStart extends PlatformLogRecord {

	private String serverStartId;
	private String frameworkVersion;
	/**
	 * Primitive flags stay false when never set; their setters are setIsDebug and setIsWebDynamic.
	 */
	private boolean isDebug;
	private boolean isWebDynamic;
	private String startDateTime;
	private Date startDate;
	private Time startTime;
	/**
	 * The startup duration is held as a SQL Time value, not as a number.
	 */
	private Time startupDurationTime;
	/**
	 * Set through setiPAddress, whose name follows the field as written.
	 */
	private String iPAddress;
	private String hostName;
	private String operationSystem;
	private String remark;

	public void setServerStartId(String serverStartId) {
		this.serverStartId = serverStartId;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public void setIsDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setIsWebDynamic(boolean isWebDynamic) {
		this.isWebDynamic = isWebDynamic;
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

	public void setStartupDurationTime(Time startupDurationTime) {
		this.startupDurationTime = startupDurationTime;
	}

	public void setiPAddress(String iPAddress) {
		this.iPAddress = iPAddress;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setOperationSystem(String operationSystem) {
		this.operationSystem = operationSystem;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
