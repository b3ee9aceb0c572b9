/*
 * Tracks DravedorSessions for all threads in one id-keyed map and chains each nested session to
 * the one that was current before it. Opening makes a session current; closing the current session
 * makes its outer session current again. The session's stateless session is closed only after this
 * bookkeeping.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 基于Hibernate StatelessSession的DravedorSession管理。
 * 每次newDravedorSession创建一个新会话并成为当前线程的会话，关闭后恢复为外层会话(允许嵌套)
 */
public class DravedorStatelessSessionFactoryImpl implements DravedorSessionFactory {

	private final Map<String, DravedorSession> sessionMap = Collections.synchronizedMap(new HashMap<String, DravedorSession>());

	/** 会话id->创建时线程中的外层会话id */
	private final Map<String, String> outerSessionIds = Collections.synchronizedMap(new HashMap<String, String>());

	@Override
	public Map<String, DravedorSession> getSessionMap() {
		return sessionMap;
	}

	@Override
	public DravedorSession newDravedorSession() {
		DravedorSession dravedorSession = new DravedorSession() {
		};
		String id = UUID.randomUUID().toString();
		dravedorSession.setId(id);
		// Null when no UserSessionManager is registered, and then the session carries no user
		// session id.
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null) {
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}
		String outerId = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// Only nested sessions get an entry, so a missing entry marks an outermost session.
		if (outerId != null) {
			outerSessionIds.put(id, outerId);
		}
		sessionMap.put(id, dravedorSession);
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, id);
		return dravedorSession;
	}

	/** 当前线程没有会话时返回null */
	@Override
	public DravedorSession getCurrentDravedorSession() {
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// An id that is set but no longer in the map also yields null.
		return id == null ? null : sessionMap.get(id);
	}

	@Override
	public void closeCurrentDravedorSession() {
		DravedorSession dravedorSession = getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "当前线程没有打开的DravedorSession");
		}
		closeDravedorSession(dravedorSession);
	}

	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		// A null or already closed session returns at once, so closing twice has no effect.
		if (dravedorSession == null || sessionMap.remove(dravedorSession.getId()) == null) {
			return;
		}
		String outerId = outerSessionIds.remove(dravedorSession.getId());
		// Closing a session that is not the thread's current one leaves the current id unchanged.
		// For example, open A, then B inside it: closing B makes A current, and closing A then
		// clears the id and the stack trace.
		if (dravedorSession.getId().equals(ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID))) {
			if (outerId == null) {
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				// 最外层会话结束，清除事务操作堆栈
				ThreadLocalManager.removeProperty(DravedorSessionStackTrace.class.getName());
			} else {
				ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, outerId);
			}
		}
		// Runs after the bookkeeping, so the maps and the current id are already updated if this
		// close throws.
		dravedorSession.getStatelessSession(DravedorSession.SESSION_KEY).close();
	}
}
