/*
 * Writes each business log record at INFO level through a single logger obtained from this class,
 * with no per-data-area separation.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.logging.bizlog.BizLog;
import dravedor.erp.framework.logging.bizlog.BizLogAppenderBase;

public class Log4jBizLogAppenderImpl extends BizLogAppenderBase {
  private static Logger log = Logger.getLogger(Log4jBizLogAppenderImpl.class);

  @Override
  public void writeLog(BizLog bizLog) {
    log.info(bizLog);
  }
}
