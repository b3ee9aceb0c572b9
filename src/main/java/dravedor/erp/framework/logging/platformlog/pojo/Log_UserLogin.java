/*
 * Holds one user login record: user, data area, client type and session, the login moment as a
 * string plus a separate SQL date and time, and the client's address, host name, port and browser.
 * It is written by the inherited insert without a month table.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.sql.Date;
import java.sql.Time;

/**
 * 用户登录日志(表Log_UserLogin)
 */
public class Log_UserLogin extends PlatformLogRecord {

	private String serverStartId;
	private String dataArea;
	private String userId;
	private String userName;
	private String clientType;
	private String clientSessionId;
	private String loginDateTime;
	private Date loginDate;
	private Time loginTime;
	private String iPAddress;
	private String hostName;
	/**
	 * A primitive long, so it reads 0 when the port was never set.
	 */
	private long port;
	private String browser;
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

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public void setLoginDateTime(String loginDateTime) {
		this.loginDateTime = loginDateTime;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public void setLoginTime(Time loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * The setter name setiPAddress follows the field name as written.
	 */
	public void setiPAddress(String iPAddress) {
		this.iPAddress = iPAddress;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(long port) {
		this.port = port;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
