/*
 * Process-wide static registry of singleton services keyed by their Class, plus helpers that
 * construct objects by reflection. Data-area lookups are passed to DataAreaObjectContainer, and
 * layered instances go through the registered LayeredObjectFactory.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程级的对象注册容器
 */
public class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	public static <T> void registerInstance(Class<T> type, Object instance) {
		// A later registration for the same type replaces the earlier one, and ConcurrentHashMap
		// rejects a null instance with NullPointerException.
		instances.put(type, instance);
	}

	/** 未注册的类型返回null */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		return (T) instances.get(type);
	}

	/** 按数据区名称取得该数据区的对象 */
	public static <T> T getInstance(Class<T> type, String dataAreaName) {
		return DataAreaObjectContainer.getInstance(type, dataAreaName);
	}

	public static <T> T newInstance(Class<T> type) {
		try {
			// Requires a no-argument constructor; any reflective failure, including an exception
			// thrown by the constructor, is wrapped in ERPException.
			return type.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建%s实例错误", type.getName()), e);
		}
	}

	/** 创建按层增强的实例(表、类实体等) */
	public static <T> T newLayeredInstance(Class<T> type) {
		// Throws NullPointerException when no LayeredObjectFactory is registered.
		return getInstance(LayeredObjectFactory.class).newInstance(type);
	}

	/** 清除所有注册对象，服务停止时调用 */
	public static void clear() {
		instances.clear();
	}
}
