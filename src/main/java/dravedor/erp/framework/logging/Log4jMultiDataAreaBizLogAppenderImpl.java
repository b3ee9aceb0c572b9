/*
 * Routes business log records to a logger per data area, named "<this class name>.<data area
 * name>". The map is rebuilt from all data areas on server start. It gains an entry when a data
 * area is initialized and loses one when it is disabled. Records written before the server has
 * started are dropped with a warning. Records for a data area with no logger throw instead of
 * falling back.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.bizlog.BizLog;
import dravedor.erp.framework.logging.bizlog.BizLogAppenderBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Log4jMultiDataAreaBizLogAppenderImpl extends BizLogAppenderBase
    implements ServerListener, DataAreaListener {
  private static Logger log = Logger.getLogger(Log4jMultiDataAreaBizLogAppenderImpl.class);
  /**
   * Keyed by data area name. It is replaced wholesale by initLoggers and otherwise touched only
   * through synchronized methods.
   */
  private Map<String, Logger> loggers = new HashMap<String, Logger>();

  @Override
  public void writeLog(BizLog bizLog) {
    if (!isServerStarted()) {
      log.warn("多账套业务日志组件尚未初始化，此时无法记录业务日志！");
      return;
    }

    // The current data area name is the map key, and a name with no entry makes getLogger throw a
    // WARN ERPException.
    Logger logger = getLogger(DataAreaHelper.getCurrentDataArea());
    logger.info(bizLog);
  }

  private boolean isServerStarted() {
    return ServerStat.getStat().isStarted();
  }

  private synchronized void initLoggers() {
    // A fresh map discards any entries added earlier through onDataAreaIntialized.
    loggers = new HashMap<String, Logger>();
    Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class)
        .getDataAreas();
    for (DataArea dataArea : dataAreas) {
      // Uses the String overload, so the full class name is kept rather than shortened as the
      // Class overload would do.
      Logger logger = Logger.getLogger(String.format("%s.%s",
          Log4jMultiDataAreaBizLogAppenderImpl.class.getName(), dataArea.getName()));
      loggers.put(dataArea.getName(), logger);
    }
  }

  private synchronized void addLogger(String dataArea) {
    Logger logger = Logger.getLogger(String.format("%s.%s",
        Log4jMultiDataAreaBizLogAppenderImpl.class.getName(), dataArea));
    loggers.put(dataArea, logger);
  }

  private synchronized void removeLogger(String dataArea) {
    // Removing a name that has no entry is a no-op.
    if (loggers.containsKey(dataArea)) {
      loggers.remove(dataArea);
    }
  }

  private synchronized Logger getLogger(String dataArea) {
    if (loggers == null || !loggers.containsKey(dataArea)) {
      throw new ERPException(ERPExceptionType.WARN,
          String.format("%s账套的Logger尚未初始化，无法获取%s账套的Logger！", dataArea, dataArea));
    }

    return loggers.get(dataArea);
  }

  @Override
  public void serverStarted() {
    initLoggers();
  }

  /**
   * Nothing is cleared on stop, so the loggers stay in the map.
   */
  @Override
  public void serverStopping() {
  }

  @Override
  public void onDataAreaIntialized(String dataArea) {
    addLogger(dataArea);
  }

  /**
   * Only initialization adds a logger; creation and activation leave the map unchanged.
   */
  @Override
  public void onDataAreaCreated(String dataArea) {
  }

  @Override
  public void onDataAreaActivated(String dataArea) {
  }

  @Override
  public void onDataAreaDisabled(String dataArea) {
    removeLogger(dataArea);
  }
}
