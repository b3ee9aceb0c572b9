/*
 * Contract for the session registry of one data area: look a session up by id or for the current
 * call, register, remove and update sessions, and list the sessions of one type as a map.
 */
package dravedor.erp.framework.security;

import java.util.Map;

/**
 * 会话管理器，每个数据区一个
 */
public interface UserSessionManager {

	UserSession getSession(String sessionId);

	UserSession getCurrentSession();

	void registerNewSession(UserSession session);

	boolean removeSession(UserSession session);

	Map<String, UserSession> getSessions(SessionType type);

	void updateSession(UserSession session);
}
