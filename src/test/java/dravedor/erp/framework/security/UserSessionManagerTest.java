/*
 * Tests the per-data-area session managers on a test server started once for the class, using the
 * "security" configuration. Sessions registered through the manager for one data area are looked
 * up again through fresh container calls, so a test passes only if state is kept per data-area
 * key. The tests cover which session UserSession.current() returns when an HTTP session, an
 * extension provider and a ServiceDispatcher service are in play. They also check that expired
 * sessions are kicked off, and that dispatched services register no lasting service sessions.
 * After each test, request attributes and thread-local state are reset so one test's current
 * session does not carry into the next.
 */
package dravedor.erp.framework.security;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.test.TestServer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class UserSessionManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("security"));
	}

	@After
	public void clear() {
		// Without this reset, the mocked HTTP request set in one test would still decide
		// UserSession.current() in the next test run on this thread.
		RequestContextHolder.resetRequestAttributes();
		ThreadLocalManager.clear();
	}

	/**
	 * Looked up on every call, so the assertions below also check that the same data area returns
	 * a manager holding the same registered sessions.
	 */
	private static UserSessionManager manager(String dataArea) {
		return ObjectContainer.getInstance(UserSessionManager.class, dataArea);
	}

	/**
	 * The data-area property tags the session with the area whose manager it is registered in.
	 */
	private static UserSession userSession(String userId, String dataArea) {
		UserSession session = new UserSession(SessionType.User, userId);
		session.setProperty("Dravedor_ERP_Data_Area", dataArea);
		return session;
	}

	@Test
	public void sessionsArePerDataAreaAndByType() {
		UserSession session = userSession("u1", "dat");
		manager("dat").registerNewSession(session);
		assertSame(session, manager("dat").getSession(session.getUserSessionId()));
		// Isolation check: a session registered under "dat" must not be visible through the "sec2"
		// manager.
		assertNull(manager("sec2").getSession(session.getUserSessionId()));
		assertTrue(manager("dat").getSessions(SessionType.User).containsKey(session.getUserSessionId()));
		// getSessions filters by type, so a User session is absent from the Service map.
		assertFalse(manager("dat").getSessions(SessionType.Service).containsKey(session.getUserSessionId()));

		UserSession service = new UserSession(SessionType.Service, "svc");
		// Service sessions carry a "service_" prefix in their id.
		assertTrue(service.getUserSessionId().startsWith("service_"));
		manager("dat").registerNewSession(service);
		assertSame(service, manager("dat").getSession(service.getUserSessionId()));
		assertSame(service, manager("dat").getSessions(SessionType.Service).get(service.getUserSessionId()));

		// removeSession reports true for each session it actually held.
		assertTrue(manager("dat").removeSession(session));
		assertTrue(manager("dat").removeSession(service));
		assertNull(manager("dat").getSession(session.getUserSessionId()));
		assertNull(manager("dat").getSession(service.getUserSessionId()));
	}

	@Test
	public void currentSessionIsServiceThenUserThenExtension() {
		UserSession extension = userSession("ext", "dat");
		// With no HTTP request bound and no service running, the extension provider is the only
		// source of a current session.
		ObjectContainer.getInstance(UserSessionProviderManager.class).addExtendsionSessionProvider(new ExtensionUserSessionProvider() {
			public UserSession getCurrentUserSession() {
				return extension;
			}

			public UserSession getUserSession(String sessionId) {
				return extension.getUserSessionId().equals(sessionId) ? extension : null;
			}
		});
		assertSame(extension, UserSession.current());
		// getSession also answers from the extension provider, because the extension session was
		// never registered with the manager.
		assertSame(extension, manager("dat").getSession(extension.getUserSessionId()));

		// HTTP会话中的用户会话，会话管理器中没有时重新注册
		UserSession user = userSession("u3", "dat");
		HttpSession httpSession = HttpMocks.session();
		httpSession.setAttribute(ThreadConstants.USER_SESSION, user);
		Map<String, HttpMocks.Handler> handlers = new HashMap<String, HttpMocks.Handler>();
		// The proxied request answers getSession with the mock HTTP session that holds the user
		// session under the USER_SESSION attribute.
		handlers.put("getSession", args -> httpSession);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(HttpMocks.proxy(HttpServletRequest.class, handlers)));
		// The HTTP-session user now wins over the still-registered extension provider.
		assertSame(user, UserSession.current());
		assertSame(user, manager("dat").getSession(user.getUserSessionId()));

		// Inside runService the current session is a Service session for "svc". Once the service
		// returns, the HTTP user is current again.
		ServiceDispatcher.runService("svc", () -> {
			UserSession current = UserSession.current();
			assertEquals(SessionType.Service, current.getSessionType());
			assertEquals("svc", current.getUserId());
		});
		assertSame(user, UserSession.current());
	}

	@Test
	public void expiredSessionIsKickedOff() throws Exception {
		UserSession expired = userSession("u4", "sec2");
		// With an auto-logout of 1 and a last call 2 * 60 * 1000 = 120000 ms ago, this session is
		// past its limit. The active session has no last-call time set here and stays.
		expired.setAutoLogout(1);
		expired.setLastCallSuffix(System.currentTimeMillis() - 2 * 60 * 1000);
		UserSession active = userSession("u5", "sec2");
		active.setAutoLogout(1);
		manager("sec2").registerNewSession(expired);
		manager("sec2").registerNewSession(active);

		// 与定时检查相同：以admin的服务会话在默认数据区运行
		Method kick = manager("sec2").getClass().getDeclaredMethod("kickExpiredSessions");
		kick.setAccessible(true);
		ServiceDispatcher.runService("admin", () -> {
			try {
				kick.invoke(manager("sec2"));
			} catch (Exception e) {
				// Reflection throws checked exceptions that the Runnable lambda cannot declare, so
				// they are rethrown unchecked to fail the test.
				throw new RuntimeException(e);
			}
		});
		assertNull(manager("sec2").getSession(expired.getUserSessionId()));
		assertNotNull(manager("sec2").getSession(active.getUserSessionId()));
	}

	@Test
	public void serviceDispatcherRunsInDataSession() throws Exception {
		// The data area is set on the calling thread before dispatch, and the service session and
		// thread properties take it over.
		DataAreaHelper.setCurrentDataArea("sec2");
		ServiceDispatcher.runService("u6", () -> {
			UserSession current = UserSession.current();
			assertTrue(current.getUserSessionId().startsWith("service_"));
			assertEquals("sec2", current.getProperty("Dravedor_ERP_Data_Area"));
			assertEquals("sec2", ThreadLocalManager.getProperty("Dravedor_ERP_Data_Area"));
			assertNotNull(ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession());
		});
		// Once runService returns, its service session is unregistered from "sec2" and no Dravedor
		// session is left current.
		assertTrue(manager("sec2").getSessions(SessionType.Service).isEmpty());
		assertNull(ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession());
		UserSession after = UserSession.current();
		// The caller's current session may be absent or a User session, but never the finished
		// service session.
		assertTrue(after == null || after.getSessionType() == SessionType.User);

		// The supplier runs on a pool thread named with "ServiceDispatcher-", yet it still sees
		// the caller's data area "sec2" and user "u7". The result therefore starts with
		// "sec2|u7|ServiceDispatcher-".
		String result = ServiceDispatcher.supplyAsyncService("u7", () -> DataAreaHelper.getCurrentDataArea() + "|"
				+ UserSession.current().getUserId() + "|" + Thread.currentThread().getName()).get();
		assertTrue(result, result.startsWith("sec2|u7|ServiceDispatcher-"));

		try {
			// An exception thrown inside an async service reaches the caller through get() as an
			// ExecutionException whose cause is the original exception.
			ServiceDispatcher.runAsyncService("u8", () -> {
				throw new IllegalStateException("失败");
			}).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		// A failed async service also leaves no service session registered.
		assertTrue(manager("sec2").getSessions(SessionType.Service).isEmpty());
	}
}
