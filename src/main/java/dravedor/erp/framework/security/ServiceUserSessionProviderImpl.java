/*
 * Keeps service sessions in a memory store owned by this provider instance, so separate instances
 * do not share sessions. The current session is the one whose id sits in a thread-local property;
 * every other method delegates straight to the store.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;

import java.util.List;

/**
 * 服务会话提供者：服务会话只在内存中保存，当前线程的服务会话编号由ServiceDispatcher设置
 */
public class ServiceUserSessionProviderImpl implements UserSessionProvider {

	/** 线程变量：当前线程运行的服务会话编号 */
	public static final String SERVICE_SESSION_ID = "Dravedor_Service_Session_Id";

	/**
	 * Created with the provider and never replaced; sessions live only as long as this instance.
	 */
	private final UserSessionStore store = new UserSessionStoreMemoryImpl();

	@Override
	public UserSession getCurrentUserSession() {
		String sessionId = (String) ThreadLocalManager.getProperty(SERVICE_SESSION_ID);
		// With no service session id on the thread, there is no current service session, and the
		// store is not queried.
		if (sessionId == null) {
			return null;
		}
		return store.getUserSession(sessionId);
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		return store.getUserSession(sessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		return store.getUserSessions();
	}

	@Override
	public void addUserSession(UserSession userSession) {
		store.addUserSession(userSession);
	}

	@Override
	public void removeUserSession(String sessionId) {
		store.removeUserSession(sessionId);
	}

	@Override
	public void updateUserSession(UserSession userSession) {
		store.updateUserSession(userSession);
	}
}
