/*
 * Process-wide registry that maps a type name to a Class in a concurrent map; a repeated name
 * overwrites the old entry and an unknown name yields null.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程命令参数类型的注册表，按类型名称查找参数类型
 */
public class CommandHelper {

	private static final Map<String, Class<?>> classTypes = new ConcurrentHashMap<String, Class<?>>();

	public static void addClassType(String typeName, Class<?> type) {
		classTypes.put(typeName, type);
	}

	public static Class<?> getClassType(String typeName) {
		return classTypes.get(typeName);
	}
}
