/*
 * Gives each thread its own name-to-value map, created empty on first use. Get, set and remove
 * touch only the calling thread's map, and clear drops the whole map so that the next access
 * starts a fresh one.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理，请求结束时由PlatformHttpFilter清除
 */
public class ThreadLocalManager {

	private static final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static Object getProperty(String name) {
		return properties.get().get(name);
	}

	public static void setProperty(String name, Object value) {
		properties.get().put(name, value);
	}

	public static void removeProperty(String name) {
		properties.get().remove(name);
	}

	public static void clear() {
		properties.remove();
	}
}
