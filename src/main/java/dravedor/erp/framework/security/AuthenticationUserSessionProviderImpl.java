/*
 * Supplies authenticated user sessions. The backing store (JDBC, Redis, or memory by default) is
 * created on first use from the framework's configured store type and then kept for the provider's
 * lifetime. The current session is found by reading the session id stored in the HTTP session and
 * reloading that session from the store. Every store call runs through inDataArea, which switches
 * the thread to the data area captured at construction and restores the previous one afterwards.
 * Adding a session also publishes a creation event.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;

import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * 登录用户的会话提供者：会话保存在session-configuration指定的存储中(Memory、JDBC、Redis)，
 * 当前会话由HTTP会话中的UserSession确定。存储的读写在本提供者所属的数据区(创建时的当前数据区)中进行
 */
public class AuthenticationUserSessionProviderImpl implements UserSessionProvider {

	/**
	 * Captured once, when the provider is built; later calls on any thread use this area, not the
	 * caller's.
	 */
	private final String dataArea = DataAreaHelper.getCurrentDataArea();

	private UserSessionStore store;

	/**
	 * Synchronized so concurrent first calls create only one store. Once set, the store is never
	 * replaced, so a changed store type takes effect only in a new provider.
	 */
	private synchronized UserSessionStore getStore() {
		if (store == null) {
			switch (FrameworkEnvironment.getUserSessionStoreType()) {
			case JDBC:
				store = new UserSessionStoreJDBCImpl();
				break;
			case Redis:
				ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
						.getSection("session-configuration");
				String host = section.getProperty("dravedor.framework.security.session.redis.host");
				String port = section.getProperty("dravedor.framework.security.session.redis.port");
				String password = section.getProperty("dravedor.framework.security.session.redis.password");
				store = new UserSessionStoreRedisImpl(StringUtils.isBlank(host) ? "127.0.0.1" : host.trim(),
						StringUtils.isBlank(port) ? 6379 : Integer.parseInt(port.trim()),
						StringUtils.isBlank(password) ? null : password);
				break;
			default:
				store = new UserSessionStoreMemoryImpl();
			}
		}
		return store;
	}

	@Override
	public UserSession getCurrentUserSession() {
		HttpSession httpSession = HttpContext.current().getSession();
		if (httpSession == null) {
			return null;
		}
		Object obj = httpSession.getAttribute(ThreadConstants.USER_SESSION);
		if (!(obj instanceof UserSession)) {
			return null;
		}
		// Only the id is taken from the HTTP session copy; the returned object is the one reloaded
		// from the store, and a missing entry gives null.
		UserSession userSession = getUserSession(((UserSession) obj).getUserSessionId());
		if (userSession != null) {
			// 记录最后访问时间，请求结束时由PlatformHttpFilter保存
			userSession.setLastCallSuffix(System.currentTimeMillis());
		}
		return userSession;
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		return inDataArea(() -> getStore().getUserSession(sessionId));
	}

	@Override
	public List<UserSession> getUserSessions() {
		return inDataArea(() -> getStore().getUserSessions());
	}

	/**
	 * 保存会话并发布UserSessionCreatedEvent(客户端信息取自会话属性)
	 */
	@Override
	public void addUserSession(UserSession userSession) {
		inDataArea(() -> {
			getStore().addUserSession(userSession);
			// The event gets a new map copied from the session properties, so its view does not
			// change when the session's own properties change later.
			ApplicationEventHelper.publishApplicationEvent(
					new UserSessionCreatedEvent(userSession, new HashMap<String, String>(userSession.getProperties())));
			// Returns null only to satisfy Supplier, since the store operations here have no
			// result.
			return null;
		});
	}

	@Override
	public void removeUserSession(String sessionId) {
		inDataArea(() -> {
			getStore().removeUserSession(sessionId);
			return null;
		});
	}

	@Override
	public void updateUserSession(UserSession userSession) {
		inDataArea(() -> {
			getStore().updateUserSession(userSession);
			return null;
		});
	}

	private <T> T inDataArea(Supplier<T> supplier) {
		// Reads the raw thread-local value, so an unset previous area is restored as null rather
		// than replaced by some default.
		Object oldDataArea = ThreadLocalManager.getProperty(DataAreaHelper.DATA_AREA_KEY);
		DataAreaHelper.setCurrentDataArea(dataArea);
		try {
			return supplier.get();
		} finally {
			// Runs in finally so the caller's data area comes back even when the store call
			// throws.
			DataAreaHelper.setCurrentDataArea((String) oldDataArea);
		}
	}
}
