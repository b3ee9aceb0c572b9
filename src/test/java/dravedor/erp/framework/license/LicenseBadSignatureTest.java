/*
 * Starts the OS test server with the "license-bad" profile and a stub configuration server. It
 * checks that a license with an invalid signature fails the start, leaves the license status
 * InvalidLicense, publishes that status to the stub and logs the license check as the cause.
 */
package dravedor.erp.framework.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.os.core.OSTestServer;

import nacos.NacosStubServer;

import org.junit.Test;

/**
 * DravedorOS实例的WEB-INF/DravedorLicense.xml数字签名无效：许可状态为InvalidLicense，启动被拒绝
 */
public class LicenseBadSignatureTest {

	@Test
	public void badSignatureRefusesTheStart() throws Exception {
		NacosStubServer nacos = new NacosStubServer(0);
		try {
			// The capture is attached before the start so that the error logged during start-up is
			// recorded.
			LogCapture log = LogCapture.attach();

			assertFalse(OSTestServer.start("license-bad", nacos));
			assertEquals(ERPServer.State.STARTFAIL, ERPServer.getServerState());
			assertEquals(LicenseStatus.InvalidLicense, LicenseManager.getDravedorOSLicense().getLicenseStatus());
			// DravedorOS发布的许可状态
			assertTrue(nacos.configs.values().contains("InvalidLicense"));
			// 启动失败的原因是许可校验
			Throwable error = log.throwableOf("数字域启动错误");
			assertNotNull(error);
			// throwableOf returns the exception of the first captured event whose message contains
			// the text, so this inspects the failure logged while the start was running.
			assertTrue(error.getMessage(), error.getMessage().contains("许可无效：gongqios"));
		} finally {
			// The stub server is stopped even when an assertion fails.
			nacos.stop();
		}
	}
}
