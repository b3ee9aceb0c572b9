/*
 * Logs a warning when the license expiry date has passed or falls within the notice window; it
 * never throws.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseValidationAction;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * 许可临近过期(NOTIFY_DAYS天内)或已过期时发出警告提醒，不拒绝服务(拒绝由DenyOfRequestAction按授权状态处理)
 */
public class NotifyLicenseExpirationAction implements LicenseValidationAction {
	public static final int NOTIFY_DAYS = 30;

	private static Logger log = Logger.getLogger(NotifyLicenseExpirationAction.class);

	@Override
	public void validate(DravedorLicense license) {
		Date expiringDate = license.getExpiringDate();
		// Nothing is logged when SysDateHelper treats the date as null.
		if (SysDateHelper.isNull(expiringDate)) {
			return;
		}

		// Counts whole calendar days from today. Expiring today gives 0 and is warned with 0 days
		// left; 30 days out is still warned, 31 is not, and yesterday gives -1.
		long days = ChronoUnit.DAYS.between(LocalDate.now(), expiringDate.toLocalDate());
		if (days < 0) {
			log.warn(String.format("许可%s已于%s过期，请尽快更新许可", license.getId(), expiringDate));
		} else if (days <= NOTIFY_DAYS) {
			log.warn(String.format("许可%s将于%s过期，剩余%s天，请及时更新许可", license.getId(), expiringDate, days));
		}
	}
}
