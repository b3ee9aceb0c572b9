/*
 * Throws unless the current local time falls inside the daily service window read from the license
 * items.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseValidationAction;
import dravedor.erp.framework.license.LicensingItem;

import java.time.LocalTime;

/**
 * 开发许可仅在每天的服务时段内提供服务。时段取许可项目ServiceStartTime、ServiceEndTime(HH:mm)，
 * 未设置时为08:00至20:00；开始晚于结束时为跨午夜的时段
 */
public class ServiceTimeLimitationAction implements LicenseValidationAction {
	public static final String DEFAULT_START_TIME = "08:00";
	public static final String DEFAULT_END_TIME = "20:00";

	@Override
	public void validate(DravedorLicense license) {
		// A value that is not a valid time makes LocalTime.parse throw DateTimeParseException,
		// which escapes validate.
		LocalTime start = LocalTime.parse(itemValue(license, "ServiceStartTime", DEFAULT_START_TIME));
		LocalTime end = LocalTime.parse(itemValue(license, "ServiceEndTime", DEFAULT_END_TIME));
		LocalTime now = LocalTime.now();

		boolean inService;
		// Start is inclusive and end exclusive. For 22:00 to 06:00, both 23:00 and 05:59 are in
		// service and 07:00 is not. Equal start and end take the wrapping branch, which admits
		// every time.
		if (start.isBefore(end)) {
			inService = !now.isBefore(start) && now.isBefore(end);
		} else {
			inService = !now.isBefore(start) || now.isBefore(end);
		}
		if (!inService) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("许可%s仅允许在%s至%s之间提供服务，当前时间%s", license.getId(), start, end, now.withNano(0)));
		}
	}

	private static String itemValue(DravedorLicense license, String key, String defaultValue) {
		// The first item with the key and a non-blank value wins; blank values fall back to the
		// default.
		for (LicensingItem item : license.getLicensingItems()) {
			if (key.equals(item.getKey()) && item.getValue() != null && !item.getValue().trim().isEmpty()) {
				return item.getValue().trim();
			}
		}
		return defaultValue;
	}
}
