/*
 * Starts the server with the "security" profile and captures the logger named
 * dravedor.erp.framework.logging.UserSession. It checks that registering an ordinary user session
 * writes one pipe-separated login line with the expected fields, and that service, debug and
 * anonymous sessions write none.
 */
package dravedor.erp.framework.security;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.test.TestServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class UserSessionCreatedLoggingTest {

	@Test
	public void registeringUserSessionWritesLoginLine() throws Exception {
		assertTrue(TestServer.start("security"));
		List<String> lines = new CopyOnWriteArrayList<String>();
		// The appender is added after start-up, so only lines from the registrations below are
		// captured.
		Logger.getLogger("dravedor.erp.framework.logging.UserSession").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		UserSessionManager manager = ObjectContainer.getInstance(UserSessionManager.class, "dat");

		UserSession session = new UserSession(SessionType.User, "u1");
		session.setUserName("张三");
		session.setProperty("Dravedor_ERP_Data_Area", "dat");
		session.setProperty("ComputerUserName", "PC-01");
		session.setProperty("browserInfo", "Chrome");
		manager.registerNewSession(session);
		assertEquals(1, lines.size());
		// The -1 limit keeps trailing empty fields, so field positions stay fixed. Fields 0–5 are
		// start id, area, user id, user name, session type and session id. Field 6 is not checked.
		// Fields 7–10 are empty, computer name, "0" and browser.
		List<String> fields = Arrays.asList(lines.get(0).split("\\|", -1));
		assertEquals(Arrays.asList(ERPServer.getStartId(), "dat", "u1", "张三", "User", session.getUserSessionId()),
				fields.subList(0, 6));
		assertEquals(Arrays.asList("", "PC-01", "0", "Chrome"), fields.subList(7, 11));

		// 服务会话、调试会话、匿名用户不记录
		manager.registerNewSession(new UserSession(SessionType.Service, "svc"));
		UserSession debug = new UserSession(SessionType.User, "u2");
		debug.setUserSessionId("debugClientSessionId");
		manager.registerNewSession(debug);
		UserSession anonymous = new UserSession(SessionType.User, "guest");
		anonymous.getUserGroups().add("anonymous");
		manager.registerNewSession(anonymous);
		assertEquals(1, lines.size());
	}
}
