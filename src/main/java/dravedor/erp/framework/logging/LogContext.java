/*
 * Holds a shared key/value map created lazily on the first getInstance call and returned by later
 * calls. The public constructor still allows separate instances, each with its own empty map.
 */
package dravedor.erp.framework.logging;

import java.util.HashMap;
import java.util.Map;

class LogContext {
  private Map<String, Object> contextMap = new HashMap<String, Object>();
  private static LogContext instance;

  public LogContext() {
  }

  public static LogContext getInstance() {
    if (instance == null) {
      instance = new LogContext();
    }

    return instance;
  }

  public Object get(String key) {
    return contextMap.get(key);
  }

  public void put(String key, Object value) {
    contextMap.put(key, value);
  }
}
