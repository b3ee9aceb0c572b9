/*
 * Stores user sessions by session id, with operations to look up one or all, add, remove and
 * update them.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 会话存储
 */
public interface UserSessionStore {

	UserSession getUserSession(String sessionId);

	List<UserSession> getUserSessions();

	void addUserSession(UserSession userSession);

	void removeUserSession(String sessionId);

	void updateUserSession(UserSession userSession);
}
