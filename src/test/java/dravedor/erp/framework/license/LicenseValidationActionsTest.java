/*
 * Builds license XML files in temporary folders and runs each validation action against them. The
 * fixed signature makes every license InvalidLicense, but the licensed items are still read, so
 * type, expiry, service window and uptime limits can be tested on their own. IP checks get a
 * request address through a proxied servlet request bound to the thread.
 */
package dravedor.erp.framework.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.license.validate.MaxUptimeLimitationAction;
import dravedor.erp.framework.license.validate.RestrictRequestIPAction;
import dravedor.erp.framework.license.validate.ServiceTimeLimitationAction;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 各许可校验动作作用于由许可文件计算出的许可(签名无效的许可仍载入其授权项目)
 */
public class LicenseValidationActionsTest {

	/**
	 * Every generated license carries this fixed signature element. The tests expect it to fail
	 * verification.
	 */
	private static final String SIGNATURE = "<signature>bm90LWEtc2lnbmF0dXJl</signature>";

	/**
	 * Example: ("dravedorLicenses", "license", "framework", items) writes
	 * <dravedorLicenses><license id="framework">items</license></dravedorLicenses>. Each call
	 * creates a new temporary directory, so files from different calls never overwrite each other.
	 */
	private static File licenseFile(String root, String element, String id, String items) throws Exception {
		File file = new File(Files.createTempDirectory("license").toFile(), "DravedorLicense.xml");
		FileUtils.writeStringToFile(file, String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><%s><%s id=\"%s\">%s</%s></%s>",
				root, element, id, items, element, root), StandardCharsets.UTF_8);
		return file;
	}

	/** 开发许可，过期日为今天后10天，服务时段[start, end) */
	private static DravedorLicense devLicense(LocalTime start, LocalTime end) throws Exception {
		// Times are written as HH:mm, so the window edges drop seconds. The expiry date is written
		// as yyyy-MM-dd through LocalDate's string form.
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
		String items = "<LicenseType>Dev</LicenseType><LicensedCustomer>测试客户</LicensedCustomer><ExpiringDate>" + LocalDate.now().plusDays(10)
				+ "</ExpiringDate><ServiceStartTime>" + start.format(hhmm) + "</ServiceStartTime><ServiceEndTime>" + end.format(hhmm)
				+ "</ServiceEndTime>" + SIGNATURE;
		// The V1 license reads a file path and a lowercase license element, while the OS license
		// in the other tests reads bytes and a capitalised License element.
		return new DravedorLicenseV1(licenseFile("dravedorLicenses", "license", "framework", items).getPath(), "framework");
	}

	@After
	public void clearRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void statusesFromTheLicenceFile() throws Exception {
		// A null license, or a file whose only entry has a different id, gives LicenseNotFound. A
		// matching id under a different root element gives InvalidLicense for both license
		// classes.
		assertEquals(LicenseStatus.LicenseNotFound, new DravedorOSLicense(null, "gongqios").getLicenseStatus());
		File other = licenseFile("dravedorLicenses", "License", "other", SIGNATURE);
		assertEquals(LicenseStatus.LicenseNotFound, new DravedorOSLicense(Files.readAllBytes(other.toPath()), "gongqios").getLicenseStatus());
		File wrongRoot = licenseFile("licenses", "License", "gongqios", SIGNATURE);
		assertEquals(LicenseStatus.InvalidLicense, new DravedorOSLicense(Files.readAllBytes(wrongRoot.toPath()), "gongqios").getLicenseStatus());
		assertEquals(LicenseStatus.InvalidLicense, new DravedorLicenseV1(wrongRoot.getPath(), "gongqios").getLicenseStatus());
	}

	@Test
	public void devLicenceNotifiesThenDeniesOnInvalidSignature() throws Exception {
		LocalTime now = LocalTime.now();
		// The window runs from one hour before now to one hour after, so the current time lies
		// inside it.
		DravedorLicense license = devLicense(now.minusHours(1), now.plusHours(1));
		assertEquals(LicenseStatus.InvalidLicense, license.getLicenseStatus());
		assertEquals(LicenseType.Dev, license.getLicenseType());
		LogCapture log = LogCapture.attach();
		try {
			license.validate();
			fail("签名无效的许可通过了校验");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("许可无效：framework"));
		}
		// The expiry notice for a Dev license is logged before the signature check denies it. Ten
		// days match the ExpiringDate of today plus 10.
		assertTrue(log.hasMessage("剩余10天"));
	}

	@Test
	public void serviceTimeWindow() throws Exception {
		LocalTime now = LocalTime.now();
		new ServiceTimeLimitationAction().validate(devLicense(now.minusHours(1), now.plusHours(1)));
		try {
			// This window starts one hour from now, so the current time falls outside it and the
			// action rejects.
			new ServiceTimeLimitationAction().validate(devLicense(now.plusHours(1), now.plusHours(2)));
			fail("服务时段外仍通过");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("之间提供服务"));
		}
	}

	@Test
	public void requestIPRestriction() throws Exception {
		LocalTime now = LocalTime.now();
		DravedorLicense license = devLicense(now.minusHours(1), now.plusHours(1));
		RestrictRequestIPAction action = new RestrictRequestIPAction();
		// No request attributes are bound yet, so the check passes without any address.
		action.validate(license); // 非请求线程
		request("192.168.1.20");
		action.validate(license);
		// An address in the private 192.168 range passes, and this public address is rejected with
		// the address in the message.
		request("203.0.113.5");
		try {
			action.validate(license);
			fail("外网请求仍通过");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("203.0.113.5"));
		}
	}

	@Test
	public void maxUptimeOfTheLicence() throws Exception {
		String items = "<MaxUptime>1</MaxUptime><StartDate>2020-01-01</StartDate><ExpiringDate>2099-12-31</ExpiringDate>"
				+ SIGNATURE.replace("signature", "Signature");
		DravedorOSLicense license = new DravedorOSLicense(
				Files.readAllBytes(licenseFile("dravedorLicenses", "License", "gongqios", items).toPath()), "gongqios");
		assertEquals(1, license.getMaxUptime());
		assertFalse(license.getLicenseStatus() == LicenseStatus.OK);
		try {
			// The server is not started in this test, so the uptime worked out from its start time
			// is far above the one hour allowed.
			new MaxUptimeLimitationAction().validate(license); // 服务器未启动，运行时长远超1小时
			fail("超过许可最长持续运行时长仍通过");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("最长持续运行时长1小时"));
		}
	}

	/**
	 * The proxy answers only getRemoteAddr and returns null for every other method. clearRequest
	 * unbinds it after each test.
	 */
	private static void request(String remoteAddr) {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(LicenseValidationActionsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? remoteAddr : null);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}
}
