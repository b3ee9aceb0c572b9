/*
 * Registry of DravedorSession instances keyed by the id stored in ThreadLocalManager under
 * DRAVEDOR_SESSION_ID, so each id owns at most one entry. newDravedorSession creates and registers
 * an instance, getCurrentDravedorSession looks it up, and the close methods close its Hibernate
 * Session and remove the entry. Lookups and id-based closing throw when the current id has no
 * entry, so creation must come first.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class DravedorSessionFactoryImpl implements DravedorSessionFactory {

	/**
	 * Returned as-is by getSessionMap, so callers see and can change the live registry.
	 */
	protected Map<String, DravedorSession> sessionMap = Collections.synchronizedMap(new HashMap<String, DravedorSession>());

	@Override
	public Map<String, DravedorSession> getSessionMap() {
		return sessionMap;
	}

	/**
	 * <b>建立Session</b>
	 *
	 * @return 返回Session
	 */
	@Override
	public DravedorSession newDravedorSession() {
		// 同一DravedorSession编号只允许存在一个Session
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// A second create under the same id throws instead of replacing the live session.
		if (sessionMap.containsKey(id)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】", id));
		}
		DravedorSession dravedorSession = ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);
		UserSessionManager userSessionManager = DataAreaObjectContainer
				.getCurrentDataAreaInstance(UserSessionManager.class);
		// Without a data-area UserSessionManager or a current user session, userSessionId stays
		// null, but the session is still registered.
		if (userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null) {
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}
		sessionMap.put(id, dravedorSession);
		return dravedorSession;
	}

	@Override
	public DravedorSession getCurrentDravedorSession() {
		String id = getCurrentDravedorSessionId();
		// A blank id, including a missing thread property, throws ERROR before any map lookup.
		if (StringUtils.isBlank(id)) {
			throw new ERPException(ERPExceptionType.ERROR, "获取当前GongqiSession错误，DravedorSession编号为空，请检查当前请求上下文是否存在登录信息。");
		}
		return getDravedorSession(id);
	}

	private DravedorSession getDravedorSession(String id) {
		DravedorSession dravedorSession = sessionMap.get(id);
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("DravedorSessionFactory中不存在id为%s的GongqiSession实例！", id));
		} else {
			return dravedorSession;
		}
	}

	@Override
	public void closeCurrentDravedorSession() {
		String id = getCurrentDravedorSessionId();
		closeDravedorSession(id);
	}

	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		if (dravedorSession != null) {
			// getSession opens a Hibernate Session first if none was opened yet, then closes it; a
			// null argument is ignored, while the id-based variant throws for an unknown id.
			dravedorSession.getSession(DravedorSession.SESSION_KEY).close();
			sessionMap.remove(dravedorSession.getId());
		}
	}

	private void closeDravedorSession(String id) {
		DravedorSession dravedorSession = sessionMap.get(id);
		if (dravedorSession != null) {
			dravedorSession.getSession(DravedorSession.SESSION_KEY).close();
			sessionMap.remove(id);
		} else {
			throw new ERPException(ERPExceptionType.WARN, "DravedorSession not exist:" + id);
		}
	}

	private String getCurrentDravedorSessionId() {
		return (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}
}
