/*
 * Shared test body for session-store backends: each subclass starts a server configured for one
 * store and answers stored() by querying that backend directly. The single test goes through the
 * "dat" manager to register, read back, update and remove a session. It checks backend presence
 * after registration and absence after removal. Thread-local state is cleared before each read so
 * the read runs without what the previous step left on the thread.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import org.junit.Test;

/** 经数据区dat的会话管理器读写session-configuration选定的存储 */
public abstract class UserSessionStoreCases {

	/** 会话是否保存在存储后端 */
	protected abstract boolean stored(String sessionId) throws Exception;

	@Test
	public void storesFindsListsUpdatesAndRemoves() throws Exception {
		UserSessionManager manager = ObjectContainer.getInstance(UserSessionManager.class, "dat");
		UserSession session = new UserSession(SessionType.User, "u1");
		session.setUserName("张三");
		session.getUserGroups().add("admin");
		session.setAutoLogout(30);
		session.setProperty("Dravedor_ERP_Data_Area", "dat");
		manager.registerNewSession(session);
		String id = session.getUserSessionId();
		// Registration alone must write the session to the backend.
		assertTrue(stored(id));

		ThreadLocalManager.clear();
		UserSession found = manager.getSession(id);
		assertEquals("张三", found.getUserName());
		assertEquals(SessionType.User, found.getSessionType());
		assertEquals(30, found.getAutoLogout());
		assertTrue(found.getUserGroups().contains("admin"));
		// The login date, groups, auto-logout, type and name all survive the round trip through
		// the store.
		assertEquals(session.getLoginDate(), found.getLoginDate());
		assertTrue(manager.getSessions(SessionType.User).containsKey(id));

		found.setProperty("k", "v");
		// The property set on the read copy is written back through updateSession and is seen by a
		// later read after thread state is cleared.
		manager.updateSession(found);
		ThreadLocalManager.clear();
		assertEquals("v", manager.getSession(id).getProperty("k"));

		assertTrue(manager.removeSession(found));
		ThreadLocalManager.clear();
		assertNull(manager.getSession(id));
		// Removal deletes the backend entry as well as the manager's entry.
		assertFalse(stored(id));
	}
}
