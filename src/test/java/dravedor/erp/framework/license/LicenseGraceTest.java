/*
 * With no license installed, the server runs and passes validation at first. The test then moves
 * the recorded start time back past the 24-hour grace period and expects both the license check
 * and the uptime action to reject.
 */
package dravedor.erp.framework.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.validate.MaxUptimeLimitationAction;
import dravedor.erp.test.TestServer;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * 未安装许可：启动后24小时宽限期内运行，超过后拒绝
 */
public class LicenseGraceTest {

	@Test
	public void noLicenceRunsInGraceThenRefuses() throws Exception {
		assertTrue(TestServer.start());
		assertEquals(ERPServer.State.RUNNING, ERPServer.getServerState());
		DravedorOSLicense license = LicenseManager.getDravedorOSLicense();
		assertEquals(LicenseStatus.LicenseNotFound, license.getLicenseStatus());
		// Inside the grace period this returns without an exception.
		LicenseManager.validate();

		// 启动时间前移25小时，即已连续运行超过宽限期
		Field startingTime = ERPServer.class.getDeclaredField("startingTimeMillis");
		startingTime.setAccessible(true);
		// The static field is written through reflection. 25 * 3600 * 1000 = 90,000,000 ms, so the
		// server appears to have run 25 hours, one hour past the grace period.
		startingTime.setLong(null, System.currentTimeMillis() - 25 * 3600 * 1000L);
		try {
			LicenseManager.validate();
			fail("超过宽限期仍通过许可校验");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("许可不存在"));
		}
		try {
			// Used on its own, the uptime action rejects with an exception of type WARN.
			new MaxUptimeLimitationAction().validate(license);
			fail("超过免费运行时长仍通过");
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN, e.getExceptionType());
		}
	}

	@AfterClass
	public static void stop() {
		// stop is only called when the server is running, so a failed start does not lead to a
		// second failure here.
		if (ERPServer.getServerState() == ERPServer.State.RUNNING) {
			ERPServer.stop();
		}
	}
}
