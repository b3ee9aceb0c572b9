/*
 * Keeps sessions in a concurrent map keyed by session id, within this process only. Null ids read
 * as absent and are ignored on remove, listing returns a copy, and update replaces only a session
 * whose id is already stored, so it never adds one. A session without an id makes add throw
 * NullPointerException, since the map rejects null keys.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的会话存储
 */
public class UserSessionStoreMemoryImpl implements UserSessionStore {

	private final Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();

	@Override
	public UserSession getUserSession(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		// The copy lets callers iterate or change the list without touching the map.
		return new ArrayList<UserSession>(sessions.values());
	}

	@Override
	public void addUserSession(UserSession userSession) {
		sessions.put(userSession.getUserSessionId(), userSession);
	}

	@Override
	public void removeUserSession(String sessionId) {
		if (sessionId != null) {
			sessions.remove(sessionId);
		}
	}

	@Override
	public void updateUserSession(UserSession userSession) {
		sessions.replace(userSession.getUserSessionId(), userSession);
	}
}
