/*
 * Holds one map from interface to implementation type shared by all areas, plus a type-to-instance
 * map for each opened area. Registered types are created lazily inside the area they belong to.
 * DataAreaManager puts other instances, such as the session factory, in directly.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据区对象容器：registerMultiDataAreaObjects注册的类型在每个数据区各有一个实例(首次取用时创建)
 */
public class DataAreaObjectContainer {

	private static final Map<Class<?>, Class<?>> types = new ConcurrentHashMap<Class<?>, Class<?>>();

	private static final Map<String, Map<Class<?>, Object>> instances = new ConcurrentHashMap<String, Map<Class<?>, Object>>();

	public static void registerMultiDataAreaObjects(Class<?> type, Class<?> implType) {
		types.put(type, implType);
	}

	public static <T> T getCurrentDataAreaInstance(Class<T> type) {
		return getInstance(type, DataAreaHelper.getCurrentDataArea());
	}

	/** 未注册的类型返回null，数据区不存在时抛出异常 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type, String dataAreaName) {
		// A null name, or an area never added or already removed, fails with a WARN exception
		// instead of returning null.
		Map<Class<?>, Object> dataAreaInstances = dataAreaName == null ? null : instances.get(dataAreaName);
		if (dataAreaInstances == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("数据区%s不存在", dataAreaName));
		}
		Object instance = dataAreaInstances.get(type);
		// Double-checked under the area's own map, so concurrent first requests create one
		// instance per area, and different areas do not block each other.
		if (instance == null && types.containsKey(type)) {
			synchronized (dataAreaInstances) {
				instance = dataAreaInstances.get(type);
				if (instance == null) {
					instance = newInstance(types.get(type), dataAreaName);
					dataAreaInstances.put(type, instance);
				}
			}
		}
		return (T) instance;
	}

	/** 在该数据区为当前数据区的情况下创建实例 */
	private static Object newInstance(Class<?> implType, String dataAreaName) {
		// Reads the raw thread value rather than calling getCurrentDataArea, so the restore puts
		// back exactly what was there and removes the key when it was unset.
		String previous = (String) ThreadLocalManager.getProperty(DataAreaHelper.DATA_AREA_KEY);
		DataAreaHelper.setCurrentDataArea(dataAreaName);
		try {
			return ObjectContainer.newInstance(implType);
		} finally {
			DataAreaHelper.setCurrentDataArea(previous);
		}
	}

	static void addDataArea(String dataAreaName) {
		// Calling this again for the same name replaces the map and discards that area's
		// instances.
		instances.put(dataAreaName, new ConcurrentHashMap<Class<?>, Object>());
	}

	static void registerInstance(String dataAreaName, Class<?> type, Object instance) {
		instances.get(dataAreaName).put(type, instance);
	}

	static void removeDataArea(String dataAreaName) {
		instances.remove(dataAreaName);
	}
}
