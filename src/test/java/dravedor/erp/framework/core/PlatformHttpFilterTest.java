/*
 * Runs PlatformHttpFilter against proxy request, response and session objects, on a server started
 * from the security-redis home. Without a licence, requests pass during the grace period and are
 * refused with 403 once the start time is moved 25 hours back. During the chain the filter sets up
 * the request, session, XID and thread-local values and clears them afterwards. Session changes
 * are saved for synchronous and asynchronous requests.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.*;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.hibernate.transaction.SeataXATransaction;
import dravedor.erp.framework.security.HttpMocks;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.test.TestServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;

/** 会话存储为Redis：请求结束后保存的会话可从Redis重新读出 */
public class PlatformHttpFilterTest {

	private final PlatformHttpFilter filter = new PlatformHttpFilter();

	/**
	 * Response proxy with no handlers, used where the response is never inspected.
	 */
	private final HttpServletResponse response = HttpMocks.proxy(HttpServletResponse.class, new HashMap<String, HttpMocks.Handler>());

	/**
	 * Holds the listener the filter adds to the async context, so the test can call onComplete
	 * itself.
	 */
	private final AsyncListener[] asyncListener = new AsyncListener[1];

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("security-redis"));
	}

	/**
	 * Builds a request proxy. The X-TX-XID header returns xid and other headers return null.
	 * Attributes live in a map, getSession returns the given session, and both async flags follow
	 * the async parameter.
	 */
	private HttpServletRequest request(HttpSession session, String xid, boolean async) {
		Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		Map<String, HttpMocks.Handler> handlers = new HashMap<String, HttpMocks.Handler>();
		handlers.put("getHeader", args -> "X-TX-XID".equals(args[0]) ? xid : null);
		handlers.put("getAttribute", args -> attributes.get(args[0]));
		handlers.put("setAttribute", args -> attributes.put((String) args[0], args[1]));
		handlers.put("getSession", args -> session);
		handlers.put("isAsyncSupported", args -> async);
		handlers.put("isAsyncStarted", args -> async);
		Map<String, HttpMocks.Handler> asyncHandlers = new HashMap<String, HttpMocks.Handler>();
		asyncHandlers.put("addListener", args -> asyncListener[0] = (AsyncListener) args[0]);
		// Each getAsyncContext call returns a new proxy, but all of them store the listener in the
		// same holder.
		handlers.put("getAsyncContext", args -> HttpMocks.proxy(AsyncContext.class, asyncHandlers));
		return HttpMocks.proxy(HttpServletRequest.class, handlers);
	}

	@Test
	public void requestsPastTheGraceWithoutLicenceAreRefused() throws Exception {
		StringWriter body = new StringWriter();
		Map<String, HttpMocks.Handler> handlers = new HashMap<String, HttpMocks.Handler>();
		// Status and body share one buffer, so the final check sees "status=403;" followed by the
		// message.
		handlers.put("setStatus", args -> body.append("status=" + args[0] + ";"));
		handlers.put("getWriter", args -> new PrintWriter(body));
		HttpServletResponse refused = HttpMocks.proxy(HttpServletResponse.class, handlers);
		List<String> served = new ArrayList<String>();
		// The first request runs at the real start time, inside the grace period, so the chain
		// runs and adds "grace".
		filter.doFilter(request(HttpMocks.session(), null, false), refused, (req, res) -> served.add("grace"));

		// 启动时间前移25小时：未安装许可，已超过宽限期
		Field startingTime = ERPServer.class.getDeclaredField("startingTimeMillis");
		startingTime.setAccessible(true);
		long started = startingTime.getLong(null);
		// 25 * 3600 * 1000L is 90,000,000 ms. The finally restores the real start time for the
		// other tests.
		startingTime.setLong(null, started - 25 * 3600 * 1000L);
		try {
			filter.doFilter(request(HttpMocks.session(), null, false), refused, (req, res) -> served.add("past"));
		} finally {
			startingTime.setLong(null, started);
		}
		// Only the first request reached the chain.
		assertEquals(Arrays.asList("grace"), served);
		assertEquals("status=403;许可不存在：gongqios，拒绝服务", body.toString());
	}

	@Test
	public void requestContextIsSetAndCleared() throws Exception {
		UserSessionManager manager = ObjectContainer.getInstance(UserSessionManager.class, "dat");
		UserSession user = new UserSession(SessionType.User, "u1");
		// The data-area property dat ties this user session to the dat manager fetched above.
		user.setProperty("Dravedor_ERP_Data_Area", "dat");
		HttpSession session = HttpMocks.session();
		// The filter finds the user session in the HTTP session. The chain then checks that it was
		// registered again with the manager.
		session.setAttribute(ThreadConstants.USER_SESSION, user);
		HttpServletRequest request = request(session, "xid-1", false);

		FilterChain chain = (req, res) -> {
			assertSame(request, HttpContext.current().getRequest());
			assertSame(response, HttpContext.current().getResponse());
			assertSame(session, HttpContext.current().getSession());
			assertNotNull(manager.getSession(user.getUserSessionId())); // 重新注册
			try {
				// Must throw because a session already exists.
				HttpContext.current().createSession();
				fail();
			} catch (ERPException e) {
				// 会话已存在
			}
			assertEquals("xid-1", SeataXATransaction.getXID());
			UserSession.current().setProperty("k", "v1");
			ThreadLocalManager.setProperty("x", "y");
		};
		filter.doFilter(request, response, chain);
		// After the chain, thread-local properties, the XID and the request attributes are
		// cleared. k=v1 reads back through the manager from the store.
		assertNull(ThreadLocalManager.getProperty("x"));
		assertNull(SeataXATransaction.getXID());
		assertNull(RequestContextHolder.getRequestAttributes());
		assertEquals("v1", manager.getSession(user.getUserSessionId()).getProperty("k"));
		// Clears anything left on this thread before the async request.
		ThreadLocalManager.clear();

		// 异步请求：请求线程返回时保存会话、清理本线程，完成时在另一线程结束请求
		filter.doFilter(request(session, null, true), response, (req, res) -> {
			UserSession.current().setProperty("k", "v2");
			ThreadLocalManager.setProperty("x", "y");
		});
		// For an async request, the same cleanup and save happen when doFilter returns, before
		// completion.
		assertNull(ThreadLocalManager.getProperty("x"));
		assertNull(RequestContextHolder.getRequestAttributes());
		assertEquals("v2", manager.getSession(user.getUserSessionId()).getProperty("k"));
		// Completion is delivered through the captured listener on a separate thread; an exception
		// there is rethrown inside that thread.
		Thread completion = new Thread(() -> {
			try {
				asyncListener[0].onComplete(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		completion.start();
		completion.join();
		// Removes the user session from the manager after the test.
		manager.removeSession(user);
	}
}
