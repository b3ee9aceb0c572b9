package dravedor.erp.framework.logging;

import java.io.Serializable;

/**
 * Wraps a log4j logger and delegates each level after converting the message to its toString, or
 * to an empty string for null. Only the name is serialized because the log4j logger is transient.
 * Deserialization then rebuilds the wrapper by that name.
 */
public final class Logger implements Serializable {
  private transient org.apache.log4j.Logger delegate;
  private final String name;
  private final String messageFormat = "%s,%s";

  private Logger(org.apache.log4j.Logger innerLogger) {
    this.delegate = innerLogger;
    this.name = innerLogger.getName();
  }

  /** 反序列化后按名称重新取得log4j日志对象 */
  private Object readResolve() {
    // Uses the String overload, so the stored name, already shortened if it came from a class, is
    // looked up unchanged.
    return getLogger(name);
  }

  public static Logger getLogger(Class<?> c) {
    String loggerName = c.getName();
    if (loggerName.startsWith("dravedor.erp.")) {
      // Cuts the 13-character "dravedor.erp." prefix and re-adds "dravedor.". For example,
      // "dravedor.erp.framework.license.LicenseManager" becomes
      // "dravedor.framework.license.LicenseManager".
      loggerName = "dravedor." + loggerName.substring(13);
    }
    // Each call makes a new wrapper, but log4j hands back the same underlying logger for the same
    // name.
    return new Logger(org.apache.log4j.Logger.getLogger(loggerName));
  }

  public static Logger getLogger(String name) {
    return new Logger(org.apache.log4j.Logger.getLogger(name));
  }

  public void debug(Object message) {
    delegate.debug(formatMessage(message));
  }

  public void debug(Object message, Throwable t) {
    delegate.debug(formatMessage(message), t);
  }

  public void info(Object message) {
    delegate.info(formatMessage(message));
  }

  public void info(Object message, Throwable t) {
    delegate.info(formatMessage(message), t);
  }

  public void warn(Object message) {
    delegate.warn(formatMessage(message));
  }

  public void warn(Object message, Throwable t) {
    delegate.warn(formatMessage(message), t);
  }

  public void error(Object message) {
    delegate.error(formatMessage(message));
  }

  public void error(Object message, Throwable t) {
    delegate.error(formatMessage(message), t);
  }

  public void fatal(Object message) {
    delegate.fatal(formatMessage(message));
  }

  public void fatal(Object message, Throwable t) {
    delegate.fatal(formatMessage(message), t);
  }

  private String formatMessage(Object message) {
    // Null becomes an empty string, so log4j never receives a null message from this wrapper.
    return message == null ? "" : message.toString();
  }
}
