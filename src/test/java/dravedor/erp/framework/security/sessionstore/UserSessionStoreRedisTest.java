/*
 * Runs the shared session-store cases against the "security-redis" configuration, checking the key
 * "UserSession:<id>" in a local Redis. It adds a test that registering the same session object
 * twice is refused with an ERPException of type WARN.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.test.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class UserSessionStoreRedisTest extends UserSessionStoreCases {

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("security-redis"));
	}

	@Override
	protected boolean stored(String sessionId) {
		// A new Jedis connection is opened for each check and closed by try-with-resources.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			return jedis.exists("UserSession:" + sessionId);
		}
	}

	@Test
	public void duplicateSessionIsRefused() {
		UserSessionManager manager = ObjectContainer.getInstance(UserSessionManager.class, "dat");
		UserSession session = new UserSession(SessionType.User, "u2");
		manager.registerNewSession(session);
		try {
			// The second registration reuses the same session id and must be refused.
			manager.registerNewSession(session);
			fail();
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN, e.getExceptionType());
		} finally {
			// The session is removed in finally so its entry does not remain in the store when the
			// assertion fails.
			manager.removeSession(session);
		}
	}
}
