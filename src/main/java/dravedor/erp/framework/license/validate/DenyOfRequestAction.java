/*
 * Returns quietly on an OK status; otherwise throws an ERROR-level exception naming the reason and
 * the license id.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseStatus;
import dravedor.erp.framework.license.LicenseValidationAction;

/**
 * 授权状态不是OK(不存在、无效、过期)时拒绝服务：启动时使启动失败，请求中校验时拒绝该请求
 */
public class DenyOfRequestAction implements LicenseValidationAction {

	@Override
	public void validate(DravedorLicense license) {
		LicenseStatus status = license.getLicenseStatus();
		if (status == LicenseStatus.OK) {
			return;
		}

		// Any other non-OK status is reported as invalid.
		String reason;
		if (status == LicenseStatus.LicenseNotFound) {
			reason = "许可不存在";
		} else if (status == LicenseStatus.LicenseExpired) {
			reason = "许可已过期或尚未生效";
		} else {
			reason = "许可无效";
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("%s：%s，拒绝服务", reason, license.getId()));
	}
}
