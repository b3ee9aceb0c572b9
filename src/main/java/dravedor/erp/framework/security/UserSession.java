/*
 * Holds one user's or service's login state as a serializable bean. The constructor assigns a
 * random id, records the login time and starts the last-access time from it, while the no-arg
 * constructor and setters let a store rebuild the object field by field. The static current() asks
 * the session manager registered for the current data area for its current session, or returns
 * null when no manager is registered. The group and property setters never leave their collections
 * null, and setting a property to null removes it instead of storing null.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaObjectContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 用户会话
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key under which stores and managers keep the session; the constructor fills it, or the
	 * setter restores it.
	 */
	private String userSessionId;

	private String userId;

	private String userName;

	/**
	 * Defaults to User, so a bean built through the no-arg constructor counts as a user session
	 * unless its data sets another type.
	 */
	private SessionType sessionType = SessionType.User;

	private List<String> userGroups = new ArrayList<String>();

	/** 登录时间(毫秒) */
	private long loginDate;

	/** 最后一次访问时间(毫秒) */
	private long lastCallSuffix;

	/** 无操作自动注销的分钟数，0表示不自动注销 */
	private int autoLogout;

	private Map<String, String> properties = new HashMap<String, String>();

	public UserSession() {
	}

	/**
	 * 建立新会话，服务会话的编号以service_开头
	 */
	public UserSession(SessionType sessionType, String userId) {
		// With the dashes stripped the id is 32 hex characters; a Service session gets the prefix
		// in front of those.
		String id = UUID.randomUUID().toString().replace("-", "");
		this.userSessionId = sessionType == SessionType.Service ? "service_" + id : id;
		this.sessionType = sessionType;
		this.userId = userId;
		this.loginDate = System.currentTimeMillis();
		// Starting last access at the login time means an idle check sees no idle minutes right
		// after login.
		this.lastCallSuffix = this.loginDate;
	}

	/**
	 * 当前数据区的当前会话：服务会话优先，其次是登录用户的会话，再次是扩展提供者的会话
	 */
	public static UserSession current() {
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager == null) {
			return null;
		}
		return userSessionManager.getCurrentSession();
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		// A null value deletes the key, so the map never holds null values and getProperty returns
		// null in both cases.
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public List<String> getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(List<String> userGroups) {
		// A null list is swapped for an empty one, so callers of getUserGroups can iterate without
		// a null check.
		this.userGroups = userGroups == null ? new ArrayList<String>() : userGroups;
	}

	public long getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(long loginDate) {
		this.loginDate = loginDate;
	}

	public long getLastCallSuffix() {
		return lastCallSuffix;
	}

	public void setLastCallSuffix(long lastCallSuffix) {
		this.lastCallSuffix = lastCallSuffix;
	}

	public int getAutoLogout() {
		return autoLogout;
	}

	public void setAutoLogout(int autoLogout) {
		this.autoLogout = autoLogout;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties == null ? new HashMap<String, String>() : properties;
	}
}
