/*
 * Chooses the class loader for a class name. Names with a ".layers." segment after a nonempty
 * prefix go to the loader registered for that prefix, and all other names go to the current
 * layer's loader. Without a ClassLoaderManager in the container it falls back to this class's own
 * loader. The solution and plugin lookups share one private fetch and tell the two apart by
 * whether the loader's solution name equals the requested name.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 按层装载类：应用、插件的类(包名为"&lt;应用或插件名&gt;.layers.…")经其LayerAppClassLoader装载，
 * 其它类经当前层的类装载器装载(逐级委托至Web应用类路径)
 */
public class ClassUtils {

	private static final String LAYERS_PACKAGE = ".layers.";

	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		// index > 0 requires text before the marker; e.g. "abc.layers.usr.tables.Cust" gives the
		// prefix "abc".
		int index = className.indexOf(LAYERS_PACKAGE);
		if (classLoaderManager != null && index > 0) {
			LayerAppClassLoader appClassLoader = classLoaderManager.getAppClassLoader(className.substring(0, index));
			if (appClassLoader != null) {
				return appClassLoader.loadClass(className);
			}
		}
		// Reached when the name has no marker, no manager exists, or no loader is registered for
		// the prefix.
		return getCurrentLayerClassLoader().loadClass(className);
	}

	/** 当前层的类装载器；层尚未初始化时为Web应用的类装载器 */
	public static ClassLoader getCurrentLayerClassLoader() {
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		if (classLoaderManager == null) {
			return ClassUtils.class.getClassLoader();
		}
		return classLoaderManager.getCurrentLayerClassLoader();
	}

	/** 应用的类装载器 */
	public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {
		LayerAppClassLoader classLoader = getAppClassLoader(solutionName);
		// A loader whose solution name differs from the request belongs to a plugin, so it is
		// rejected here.
		if (classLoader == null || !solutionName.equals(classLoader.getSolutionName())) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用%s不存在或未加载", solutionName));
		}
		return classLoader;
	}

	/** 应用插件的类装载器 */
	public static LayerAppClassLoader getSolutionPluginClassLoader(String pluginName) {
		LayerAppClassLoader classLoader = getAppClassLoader(pluginName);
		// The inverse check: a loader whose solution name equals the request is the solution
		// itself and not a plugin, so it is rejected.
		if (classLoader == null || pluginName.equals(classLoader.getSolutionName())) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用插件%s不存在或未加载", pluginName));
		}
		return classLoader;
	}

	private static LayerAppClassLoader getAppClassLoader(String name) {
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		return classLoaderManager == null ? null : classLoaderManager.getAppClassLoader(name);
	}
}
