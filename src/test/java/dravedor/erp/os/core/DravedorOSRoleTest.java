/*
 * Starts an instance configured as DravedorOS against a naming and config stub, with no license
 * installed. The tests check the license status it publishes, how config keys are given the
 * DravedorOS prefix, its own registration and domain lookup, and sign-on with a token from the
 * dynamic data area. The last test swaps in an environment with an empty configuration and
 * restores the real one, so the other tests are unaffected.
 */
package dravedor.erp.os.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import nacos.NacosStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 配置了os-configuration的实例为DravedorOS：许可证状态发布、配置服务前缀规则、命名服务注册、dynamic会话登录
 */
public class DravedorOSRoleTest {

	private static NacosStubServer nacos;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the stub bind any free port.
		nacos = new NacosStubServer(0);
		assertTrue(OSTestServer.start("os-dravedoros", nacos));
	}

	@AfterClass
	public static void stop() {
		nacos.stop();
	}

	@Test
	public void publishesLicenseStatusAndAppliesPrefixRules() {
		// 未安装许可：只发布License.Status
		assertEquals("LicenseNotFound", nacos.configs.get("DRAVEDOR_TEST/DravedorOS.License.Status"));
		// Without a license only the status is published; no license bytes key exists.
		assertFalse(nacos.configs.containsKey("DRAVEDOR_TEST/DravedorOS.License.Bytes"));

		DravedorOSConfigService configService = ObjectContainer.getInstance(DravedorOSConfigService.class);
		// A bare key and a key with a lowercase dravedoros. prefix both end up under DravedorOS.
		// in the DRAVEDOR_TEST group.
		assertTrue(configService.publishConfig("Members.Url", "a"));
		assertTrue(configService.publishConfig("dravedoros.Members.Port", "b"));
		assertEquals("a", nacos.configs.get("DRAVEDOR_TEST/DravedorOS.Members.Url"));
		assertEquals("b", nacos.configs.get("DRAVEDOR_TEST/DravedorOS.Members.Port"));
		// Reading and removing use the full prefixed name.
		assertEquals("a", configService.getConfig("DravedorOS.Members.Url"));
		assertTrue(configService.removeConfig("DravedorOS.Members.Url"));
		assertNull(configService.getConfig("DravedorOS.Members.Url"));
		try {
			// A blank data id is rejected with an ERPException rather than being passed to the
			// stub.
			configService.getConfig(" ");
			fail();
		} catch (ERPException e) {
			assertEquals("数据项名称dataId不允许为空", e.getMessage());
		}
	}

	@Test
	public void registersItselfAndFindsDomains() {
		// Registers a domain d2 on port 18081 so the lookups below have something to find.
		nacos.registerInstance("DRAVEDOR_TEST", "DravedorDomain", "127.0.0.1", 18081, Collections.singletonMap("name", "d2"));
		DravedorOSNamingService namingService = ObjectContainer.getInstance(DravedorOSNamingService.class);
		Map<String, String> os = namingService.getDravedorOS().get();
		assertEquals("127.0.0.1", os.get("ip"));
		// The OS registers with the port from the dravedor.os.port property of its
		// os-configuration section.
		assertEquals(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("os-configuration")
				.getProperty("dravedor.os.port"), os.get("port"));
		// The OS instance is also its own current domain.
		assertEquals(os, namingService.getCurrentDomain().get());
		assertEquals("18081", namingService.getDomain("d2").get().get("port"));
		// An unregistered name gives an empty Optional.
		assertFalse(namingService.getDomain("d3").isPresent());
		// Only the d2 registration is counted among all domains.
		assertEquals(1, namingService.getAllDomain().size());
	}

	@Test
	public void tokenSignsOnWithDynamicSession() {
		UserSession memberSession = new UserSession(SessionType.User, "member01");
		memberSession.setUserSessionId("os-token-1");
		memberSession.setProperty("Dravedor_ERP_Data_Area", "dynamic");
		// The member session is registered with the dynamic data area's session manager under the
		// token id, as the OS side sees it.
		ObjectContainer.getInstance(UserSessionManager.class, "dynamic").registerNewSession(memberSession);
		try {
			OSTestServer.enterRequest("os-token-1");
			UserSession session = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getCurrentSession();
			assertEquals("member01", session.getUserId());
			// After sign-on the session's data area property reads dat instead of dynamic.
			assertEquals("dat", session.getProperty("Dravedor_ERP_Data_Area"));

			OSTestServer.enterRequest("os-token-unknown");
			// An unknown token leaves the request with no current session instead of throwing.
			assertNull(DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getCurrentSession());
		} finally {
			// Clears the thread's session state so later tests start without a session.
			ThreadLocalManager.clear();
		}
	}

	@Test
	public void servicesStayOffWithoutOsSections() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		// Keeps the real directories but returns an empty Configuration, so neither os section is
		// present.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironment() {
			public File getDravedorDir() { return environment.getDravedorDir(); }
			public File getTmpDir() { return environment.getTmpDir(); }
			public File getContainerDir() { return environment.getContainerDir(); }
			public Configuration getConfiguration() { return new Configuration(); }
		});
		try {
			// Services built without their sections refuse calls with an ERPException naming which
			// service was not initialized.
			assertRefused(() -> new DravedorOSConfigServiceImpl().publishConfig("a", "b"), "DravedorOS配置服务未初始化");
			assertRefused(() -> new DravedorOSNamingServiceImpl().getAllDomain(), "DravedorOS命名服务未初始化");
		} finally {
			// Restores the real environment in finally so other tests still see the OS
			// configuration.
			ObjectContainer.registerInstance(DravedorEnvironment.class, environment);
		}
	}

	/**
	 * Unlike a contains check, the message must match exactly; other exception types propagate.
	 */
	private static void assertRefused(Runnable call, String message) {
		try {
			call.run();
			fail();
		} catch (ERPException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
