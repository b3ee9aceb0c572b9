/*
 * Starts an instance configured as domain d1 against three local stubs: a naming and config stub,
 * a member-app stub registered as DravedorOS, and an HTTP server acting as the domain named
 * remote. All of these are registered before OSTestServer.start, so the instance finds DravedorOS,
 * its license and the remote domain at startup. The tests then check domain registration, where
 * the license comes from, token sign-on through the member app, and cross-domain calls.
 * remoteCalls counts requests reaching the remote server so a test can prove a call went remote.
 */
package dravedor.erp.os.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.layers.sys.classes.DomainCallSample;
import dravedor.erp.os.domain.DomainMethodInvokeUtils;
import dravedor.erp.test.TestServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nacos.NacosStubServer;
import osmembers.MembersAppStubServer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 配置了domain-configuration的实例为数字域d1：注册、DravedorOS许可、token登录、跨数字域方法调用
 */
public class DomainRoleTest {

	/**
	 * Published in base64 as the DravedorOS license; the license test compares bytes against it.
	 */
	private static final byte[] OS_LICENSE = "<dravedorLicenses><!-- DravedorOS --></dravedorLicenses>".getBytes(StandardCharsets.UTF_8);

	private static NacosStubServer nacos;
	private static MembersAppStubServer members;
	private static HttpServer remoteDomain;
	/**
	 * Shared by all tests, so a test reads it before and after a call instead of expecting a fixed
	 * value.
	 */
	private static final AtomicInteger remoteCalls = new AtomicInteger();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets each stub bind a free port, which is then passed on to the registrations
		// below.
		nacos = new NacosStubServer(0);
		members = new MembersAppStubServer(0);
		// Registers the member stub as the DravedorOS service, so token checks on this instance go
		// to the member stub.
		nacos.registerInstance("DRAVEDOR_TEST", "DravedorOS", "127.0.0.1", members.getPort(), null);
		// Status OK and the license bytes are published before startup, so the instance takes its
		// license from DravedorOS.
		nacos.configs.put("DRAVEDOR_TEST/DravedorOS.License.Status", "OK");
		nacos.configs.put("DRAVEDOR_TEST/DravedorOS.License.Bytes", Base64.encodeBase64String(OS_LICENSE));

		// 数字域remote：接收方代码由本机HTTP服务承载
		remoteDomain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		remoteDomain.createContext(DomainMethodInvokeUtils.INVOKE_PATH, exchange -> {
			remoteCalls.incrementAndGet();
			// The request body is passed as UTF-8 text to invokeLocalMethod, and its returned
			// status and body become the HTTP response.
			Map.Entry<Integer, String> result = DomainMethodInvokeUtils.invokeLocalMethod(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			byte[] bytes = result.getValue().getBytes(StandardCharsets.UTF_8);
			// The length is counted in encoded bytes, not characters, because Chinese error text
			// takes several bytes per character.
			exchange.sendResponseHeaders(result.getKey(), bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		remoteDomain.start();
		// Registered under the name remote, the domain named on DomainCallSample's methods.
		nacos.registerInstance("DRAVEDOR_TEST", "DravedorDomain", "127.0.0.1", remoteDomain.getAddress().getPort(), Collections.singletonMap("name", "remote"));

		assertTrue(OSTestServer.start("os-domain", nacos));
	}

	@AfterClass
	public static void stop() {
		// Stops the remote server and the stubs once the class's tests have finished.
		remoteDomain.stop(0);
		members.stop();
		nacos.stop();
	}

	@Test
	public void registersUnderItsName() {
		Map<String, String> current = ObjectContainer.getInstance(DravedorOSNamingService.class).getCurrentDomain().get();
		assertEquals("d1", current.get("name"));
		assertEquals("127.0.0.1", current.get("ip"));
		// Two domains are registered: this instance d1 and the remote stub.
		assertEquals(2, ObjectContainer.getInstance(DravedorOSNamingService.class).getAllDomain().size());
	}

	@Test
	public void takesLicenseFromDravedorOSElseLocalFile() throws Exception {
		assertArrayEquals(OS_LICENSE, LicenseManager.getDravedorOSLicense().getLicenseBytes());

		// The status now reports no license, and the private loader is run again through
		// reflection, so the license falls back to the local file.
		nacos.configs.put("DRAVEDOR_TEST/DravedorOS.License.Status", "LicenseNotFound");
		Method loadLicense = LicenseManager.class.getDeclaredMethod("loadLicense", String.class, boolean.class);
		loadLicense.setAccessible(true);
		loadLicense.invoke(null, "gongqios", true);
		byte[] localLicense = Files.readAllBytes(new File(TestServer.getContainerDir(), "WEB-INF/DravedorLicense.xml").toPath());
		assertArrayEquals(localLicense, LicenseManager.getDravedorOSLicense().getLicenseBytes());
	}

	@Test
	public void tokenCheckedWithDravedorOSMembersApp() {
		members.tokens.put("domain-token-1", "member02");
		try {
			// The member stub maps this token to member02, so entering a request with it opens a
			// session for that user.
			OSTestServer.enterRequest("domain-token-1");
			assertEquals("member02", DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getCurrentSession().getUserId());
			new DomainUserSessionProvider().validateToken("bad-token");
			fail();
		} catch (ERPException e) {
			// The message joins the rejected token with the member app's reason.
			assertEquals("Token无效或已过期：bad-token, token不存在或已失效", e.getMessage());
		} finally {
			// Clears the thread's session state so it does not leak into later tests.
			ThreadLocalManager.clear();
		}
	}

	@Test
	public void methodRunsOnNamedDomain() throws Exception {
		DomainCallSample sample = ObjectContainer.newLayeredInstance(DomainCallSample.class);
		// The count is taken first because other tests share the counter; exactly one request must
		// reach the remote server.
		int calls = remoteCalls.get();
		assertEquals("ax2", sample.greet("a", 2));
		assertEquals(calls + 1, remoteCalls.get());
		// 远端失败：fallback时本地执行，否则抛出远端的错误
		assertEquals("本地:b", sample.greetWithFallback("b"));
		try {
			sample.greetFailing("c");
			fail();
		} catch (ERPException e) {
			// Without fallback the remote error is rethrown with the HTTP status name in front.
			assertEquals("跨数字域方法调用错误：INTERNAL_SERVER_ERROR，远端执行失败：c", e.getMessage());
		}
		try { // 调用方同样只调用声明了跨数字域引用的方法
			// The caller refuses a method with no cross-domain annotation; the message ends with
			// the method's declaring class and name.
			DomainMethodInvokeUtils.invokeDomainMethod(DomainCallSample.class.getMethod("toString"), null);
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("java.lang.Object.toString"));
		}
		// 接收方只执行声明了跨数字域引用的方法
		assertEquals(404, (int) DomainMethodInvokeUtils.invokeLocalMethod("{\"className\":\"" + DomainCallSample.class.getName()
				+ "\",\"methodName\":\"toString\",\"parameterTypes\":[],\"args\":[]}").getKey());
	}
}
