/*
 * Throws unless the current HTTP request comes from a loopback, private or link-local address.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseValidationAction;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * 开发许可仅允许本机与局域网(回环、私有、链路本地地址)的请求；在请求线程中校验当前请求的来源地址，非请求线程(如启动时)无请求可限制
 */
public class RestrictRequestIPAction implements LicenseValidationAction {

	@Override
	public void validate(DravedorLicense license) {
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request == null) {
			return;
		}

		// getRemoteAddr is the direct peer, so behind a proxy it is the proxy's address that gets
		// checked.
		String remoteAddr = request.getRemoteAddr();
		boolean local = false;
		try {
			// For a literal address, getByName parses it without a DNS lookup; a public address
			// fails all three tests and is rejected.
			InetAddress address = InetAddress.getByName(remoteAddr);
			local = address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
		} catch (UnknownHostException e) {
			// 无法识别的来源地址按外网处理
		}
		if (!local) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("许可%s仅允许本机或局域网访问，拒绝来自%s的请求", license.getId(), remoteAddr));
		}
	}
}
