/*
 * Checks server uptime against an hour limit and throws a WARN ERPException past it. With no
 * license found the limit is 24 hours. Otherwise the license's max uptime applies, where zero or
 * negative means no limit.
 */
package dravedor.erp.framework.license.validate;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.DravedorOSLicense;
import dravedor.erp.framework.license.LicenseStatus;
import dravedor.erp.framework.license.LicenseValidationAction;

public class MaxUptimeLimitationAction implements LicenseValidationAction {
  public static final int FREE_UPTIME = 24;

  @Override
  public void validate(DravedorLicense license) {
    // Any other license type is rejected with an ERROR exception before uptime is measured.
    if (!(license instanceof DravedorOSLicense)) {
      throw new ERPException(ERPExceptionType.ERROR,
          String.format("%s许可校验器仅支持%s许可：%s", MaxUptimeLimitationAction.class.getName(),
              DravedorOSLicense.class.getName(), license.getClass().getName()));
    }

    long uptime = System.currentTimeMillis()
        - ERPServer.getStartingTimeMillis();

    // 无授权文件情况下只免费1天
    if (license.getLicenseStatus() == LicenseStatus.LicenseNotFound) {
      // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. An uptime of exactly that value
      // still passes.
      if (uptime <= FREE_UPTIME * 3600 * 1000) {
        return;
      }

      // The hours in the message are truncated by integer division, so 90,000,000 ms reports 25.
      throw new ERPException(ERPExceptionType.WARN, String.format("服务器已连续运行超%s小时，"
          + "由于当前系统不存在许可文件，已超过允许最长持续运行时长%s小时，请尽快重启系统以恢复服务。",
          uptime / (3600 * 1000), FREE_UPTIME));
    }

    DravedorOSLicense dravedorOSLicense = (DravedorOSLicense) license;
    int maxUptime = dravedorOSLicense.getMaxUptime();
    if (maxUptime <= 0) {
      return;
    }

    // 3600L makes the product long. A limit of 720 hours gives 2,592,000,000 ms, which is beyond
    // the int maximum of 2,147,483,647.
    if (uptime > maxUptime * 3600L * 1000) {
      throw new ERPException(ERPExceptionType.WARN, String.format("服务器已持续运行超%s小时，"
          + "超过当前许可允许的最长持续运行时长%s小时，请尽快重启系统以恢复服务。", uptime / (3600 * 1000),
          maxUptime));
    }
  }
}
