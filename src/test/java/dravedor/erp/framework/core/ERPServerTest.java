/*
 * Starts and stops the server through the servlet context listener. It checks the state, the
 * single startup log line, and that the sample extension receives each notification. Other tests
 * check that a throwing application listener still lets the server start and server listeners run,
 * and that a missing Config.xml leaves STARTFAIL.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.test.TestServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs aFailingStepLeavesStartFail, then serverListenersAreTold..., then
 * startsAndStops...; the appender is added only in the last, so the one-line count covers only
 * that start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ERPServerTest {

	/**
	 * Static, thread-safe list filled by the appender below.
	 */
	private static List<String> startupLines = new CopyOnWriteArrayList<String>();

	@Test
	public void startsAndStopsThroughTheContextListener() throws Exception {
		org.apache.log4j.Logger.getLogger("dravedor.erp.framework.logging.Startup").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				startupLines.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		TestServer.prepareHome();
		ERPServerContextListener listener = new ERPServerContextListener();
		listener.contextInitialized(new ServletContextEvent(TestServer.servletContext()));

		assertEquals(ERPServer.State.RUNNING, ERPServer.getServerState());
		assertEquals(1, startupLines.size());
		// The startup line is pipe-separated: field 0 is the start id, 2 the framework version, 3
		// "false", and 6 the OS name and version.
		String[] startup = startupLines.get(0).split("\\|");
		assertEquals(ERPServer.getStartId(), startup[0]);
		assertEquals("1.0.0", startup[2]);
		assertEquals("false", startup[3]);
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), startup[6]);

		// 三处扩展分别在启动的各自位置加载
		assertTrue(SampleExtension.calls.contains("ServerStartedEvent"));
		assertTrue(SampleExtension.calls.contains("serverStarted"));
		assertTrue(SampleExtension.calls.contains("initialized:dat"));
		assertNotNull(ObjectContainer.getInstance(Runnable.class));

		listener.contextDestroyed(new ServletContextEvent(TestServer.servletContext()));
		assertEquals(ERPServer.State.STOPPED, ERPServer.getServerState());
		assertTrue(SampleExtension.calls.contains("ServerStoppedEvent"));
		assertTrue(SampleExtension.calls.contains("serverStopping"));
	}

	@Test
	public void serverListenersAreToldEvenWhenAnApplicationListenerFails() throws Exception {
		// Clears earlier records so a serverStarted marker seen below comes from this start.
		SampleExtension.calls.clear();
		SampleExtension.failOnStarted = true;
		try {
			// Start must still succeed although SampleExtension throws on ServerStartedEvent.
			assertTrue(TestServer.start());
		} finally {
			SampleExtension.failOnStarted = false;
		}
		assertEquals(ERPServer.State.RUNNING, ERPServer.getServerState());
		assertTrue(SampleExtension.calls.contains("serverStarted"));
		ERPServer.stop();
	}

	@Test
	public void aFailingStepLeavesStartFail() throws Exception {
		File home = TestServer.prepareHome();
		// Deleting Config.xml after preparing the home makes a start step fail.
		assertTrue(new File(home, "Project/Server/DravedorERP/WEB-INF/config/Config.xml").delete());
		assertFalse(ERPServer.start(TestServer.servletContext()));
		assertEquals(ERPServer.State.STARTFAIL, ERPServer.getServerState());
	}
}
