/*
 * Contract for a source of one kind of session: it keeps those sessions by id, lists, adds,
 * removes and updates them, and reports the session of the current call.
 */
package dravedor.erp.framework.security;

import java.util.List;

/**
 * 一类会话的提供者，保存该类会话并确定当前线程的会话
 */
public interface UserSessionProvider {

	UserSession getCurrentUserSession();

	UserSession getUserSession(String sessionId);

	List<UserSession> getUserSessions();

	void addUserSession(UserSession userSession);

	void removeUserSession(String sessionId);

	void updateUserSession(UserSession userSession);
}
