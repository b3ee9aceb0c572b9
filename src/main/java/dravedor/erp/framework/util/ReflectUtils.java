/*
 * Reflection helpers of two kinds. findMethod and invokeMethod walk a class and its superclasses
 * for declared methods of any visibility and call them, unwrapping the target's exceptions. The
 * record helpers match only public methods whose JavaBean names are built from a field name
 * through DatabaseHelper. The finders return null when nothing matches, while invokeMethod turns
 * that into an ERPException.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具：查找、调用方法，数据记录字段的getter/setter
 */
public class ReflectUtils {

	/**
	 * 在类及其父类中查找无参数的同名方法(含非public)，不存在返回null
	 */
	public static Method findMethod(Class<?> clazz, String methodName) {
		return findMethod(clazz, methodName, new Class<?>[0]);
	}

	/**
	 * 在类及其父类中按参数类型查找方法(含非public)，不存在返回null
	 */
	public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
		// The walk follows getSuperclass only, so methods declared solely on implemented
		// interfaces are not found.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				// The first class in the chain that declares an exact parameter-type match wins,
				// so a subclass override hides the parent's method.
				return c.getDeclaredMethod(methodName, paramTypes == null ? new Class<?>[0] : paramTypes);
			} catch (NoSuchMethodException e) {
				// 继续查找父类
			}
		}
		return null;
	}

	/**
	 * 调用clazz中声明(或继承)的方法，可为非public方法
	 *
	 * @param clazz 方法所在类
	 * @param methodName 方法名
	 * @param paramTypes 参数类型，无参数时可为null
	 * @param target 调用对象，静态方法为null
	 * @param args 参数，无参数时可为null
	 */
	public static Object invokeMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes, Object target, Object[] args) {
		Method method = findMethod(clazz, methodName, paramTypes);
		if (method == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s类不存在方法%s", clazz.getName(), methodName));
		}
		try {
			// setAccessible lets private and protected methods be invoked.
			method.setAccessible(true);
			return method.invoke(target, args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			// Unchecked exceptions from the target are rethrown unchanged, so callers see the
			// original type; checked ones are wrapped with the class and method name.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("调用%s.%s出错", clazz.getName(), methodName), cause);
		} catch (IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("调用%s.%s出错", clazz.getName(), methodName), e);
		}
	}

	/**
	 * 数据记录字段的getter方法(getXxx或isXxx)，不存在返回null
	 */
	public static Method getRecordGetterMethod(Object record, String fieldName) {
		String property = propertyName(fieldName);
		// getMethods lists public methods only, inherited ones included; the first match in the
		// returned order wins.
		for (Method method : record.getClass().getMethods()) {
			if (method.getParameterCount() == 0 && (method.getName().equals("get" + property)
					|| method.getName().equals("is" + property) && method.getReturnType() == boolean.class)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * 数据记录字段的setter方法(setXxx，一个参数)，不存在返回null
	 */
	public static Method getRecordSetterMethod(Object record, String fieldName) {
		String property = propertyName(fieldName);
		for (Method method : record.getClass().getMethods()) {
			// Only the name and the parameter count are checked, so among overloaded setters
			// whichever getMethods lists first is used.
			if (method.getParameterCount() == 1 && method.getName().equals("set" + property)) {
				return method;
			}
		}
		return null;
	}

	/** 字段名对应的Java属性名(首字母大写)：层级.实体.字段 => 层级_实体$字段 */
	private static String propertyName(String fieldName) {
		return StringHelper.upperFirst(DatabaseHelper.getFieldName(fieldName));
	}
}
