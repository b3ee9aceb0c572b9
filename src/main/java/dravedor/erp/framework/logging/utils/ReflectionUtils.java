/*
 * Builds readable method signatures for log records.
 */
package dravedor.erp.framework.logging.utils;

import java.lang.reflect.Method;

/**
 * 日志用的反射工具
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** 方法签名：名称(参数类型,...) */
	public static String getMethodSign(Method method) {
		if (method == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(method.getName()).append('(');
		Class<?>[] parameterTypes = method.getParameterTypes();
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			// getTypeName gives full names and array suffixes, so a method save taking a String
			// and an int[] becomes save(java.lang.String,int[]).
			builder.append(parameterTypes[i].getTypeName());
		}
		return builder.append(')').toString();
	}
}
