/*
 * Checks the environment built from a prepared home. Directories, role and sections come from
 * Config.xml, and the FrameworkEnvironment getters return the expected values. A second test shows
 * that without g3.dir, the home is derived from g3.container.dir and the configuration fails with
 * a WARN once Config.xml is gone.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.platformlog.PlatformLog;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;
import dravedor.erp.test.TestServer;

import java.io.File;

import org.junit.Test;

public class FrameworkEnvironmentTest {

	@Test
	public void settingsComeFromConfigXmlWithTheGettersDefaults() throws Exception {
		File home = TestServer.prepareHome("settings");
		// Registers the framework objects directly, so the environment exists without starting the
		// server.
		FrameworkManager.registerObjects();
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);

		assertEquals(home, environment.getDravedorDir());
		assertEquals(new File(home, "Project/Server/DravedorERP"), environment.getContainerDir());
		assertTrue(new File(home, "Temp").isDirectory());
		assertEquals(DravedorEnvironment.Role.Domain, environment.getRole());
		// A section absent from Config.xml gives null, and a missing property in an existing
		// section also gives null.
		assertNull(environment.getConfiguration().getSection("logging-configuration"));
		assertFalse(PlatformLog.isEnablePlatform());
		assertNull(environment.getConfiguration().getSection("general-configuration").getProperty("none"));

		assertTrue(FrameworkEnvironment.isDebug());
		// 100 * 1024 = 102400.
		assertEquals(100 * 1024, FrameworkEnvironment.getJsoncompressLength());
		assertEquals("*", FrameworkEnvironment.getQueryWildcardCharacter());
		assertEquals("_", FrameworkEnvironment.getQuerySingleWildcardCharacter());
		assertEquals(UserSessionStoreType.Memory, FrameworkEnvironment.getUserSessionStoreType());
		assertEquals("dravedor.df.basedata", FrameworkEnvironment.getObjectsSolutionName());
		assertEquals("guest", FrameworkEnvironment.getWebAnonymousUserId());
		assertEquals("1.0.0", FrameworkVersion.getInstance().getVersion());
	}

	@Test
	public void homeIsThreeLevelsAboveTheContainerWithoutG3Dir() throws Exception {
		File home = TestServer.prepareHome();
		// With only g3.container.dir set, home must be found from the container dir, which sits
		// three levels down at Project/Server/DravedorERP.
		System.clearProperty("g3.dir");
		System.setProperty("g3.container.dir", TestServer.getContainerDir().getAbsolutePath());
		ERPServerEnvironment environment = new ERPServerEnvironment();
		// Canonical files compare the paths regardless of relative segments.
		assertEquals(home.getCanonicalFile(), environment.getDravedorDir().getCanonicalFile());

		// Config.xml is deleted after construction, so this relies on getConfiguration reading the
		// file when called.
		assertTrue(new File(environment.getContainerDir(), "WEB-INF/config/Config.xml").delete());
		try {
			environment.getConfiguration();
			fail();
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN, e.getExceptionType());
		}
	}
}
