/*
 * Resolves layer classes under the fixed dravedor.erp.layers root by walking from the current
 * layer down through the lower layers. Each candidate is loaded with that layer's own
 * LayerClassLoader from ClassLoaderManager. Both lookups reduce their input to a pattern with %s
 * in place of the layer name, and that pattern keys a synchronized cache that resetAll clears.
 * Unlike the solution-aware locator, it neither redirects plugin classes nor enhances record
 * classes.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
class LayerClassLocatorImpl implements LayerClassLocator {

	/**
	 * Maps a layer pattern to the class found on the first walk; only successful loads are stored,
	 * since a miss throws.
	 */
	private Map<String, Class<?>> layerClassCache = new HashMap<String, Class<?>>();

	public LayerClassLocatorImpl() {

	}

	// 根据层次关系来加载类
	@Override
	public synchronized Class<?> getLayerClass(LayerClassType classType,
			String className) {

		String classFullNamePattern = buildClassPattern(classType, className);

		// 从缓存中读取
		if (!layerClassCache.containsKey(classFullNamePattern)) {
			Class layerClass = loadLayerClass(classFullNamePattern);
			layerClassCache.put(classFullNamePattern, layerClass);
		}
		return layerClassCache.get(classFullNamePattern);
	}

	/*
	 * 根据类全称限定类名获得层类Class，层类中的package名称中包含layers包
	 * 只考虑layers后一级包为层名称的情况，例如
	 * xx.xxx.layers.asa.model.xxx
	 */
	@Override
	public synchronized Class<?> getLayerClass(String classFullName) {
		String classFullNamePattern = toLayerPattern(classFullName);
		// 从缓存中读取
		if (!layerClassCache.containsKey(classFullNamePattern)) {
			Class layerClass = loadLayerClass(classFullNamePattern);
			layerClassCache.put(classFullNamePattern, layerClass);
		}
		return layerClassCache.get(classFullNamePattern);
	}

	/**
	 * Keeps ".layers." in the prefix and the leading dot in the suffix, e.g.
	 * "dravedor.erp.layers.asa.model.X" becomes "dravedor.erp.layers.%s.model.X".
	 */
	private static String toLayerPattern(String classFullName) {
		// 取得layer的起始位置
		int startIndex = classFullName.indexOf(".layers.")
				+ ".layers.".length();
		// Layer名称的结束位置
		int endIndex = startIndex
				+ classFullName.substring(startIndex).indexOf(".");

		String prefix = classFullName.substring(0, startIndex);
		String suffix = classFullName.substring(endIndex);

		return prefix + "%s" + suffix;
	}

	/**
	 * className is the simple class name. Form and Report names must start with "Form_" and
	 * "Report_", which substring(5) and substring(7) strip to get the package, e.g. "Form_Order"
	 * gives "dravedor.erp.layers.%s.forms.Order.Form_Order".
	 */
	private static String buildClassPattern(LayerClassType classType,
			String className) {
		String classFullNamePattern;
		switch (classType) {
		case Class:
			classFullNamePattern = "dravedor.erp.layers.%s.classes." + className;
			break;

		case DataType:
			classFullNamePattern = "dravedor.erp.layers.%s.datatypes."
					+ className;
			break;

		case Table:
			classFullNamePattern = "dravedor.erp.layers.%s.tables." + className;
			break;
		case Form:
			classFullNamePattern = "dravedor.erp.layers.%s.forms."
					+ className.substring(5) + "." + className;
			break;
		case Report:
			classFullNamePattern = "dravedor.erp.layers.%s.reports."
					+ className.substring(7) + "." + className;
			break;	
		default:
			throw new ERPException(ERPExceptionType.WARN,
					String.format("目前暂不支持%s类型的层类调用！", classType));
		}
		return classFullNamePattern;
	}



	/**
	 * Uses the same downward walk as the solution locator, but loads each layer's candidate
	 * through that layer's own class loader; a missing class moves on to the lower layer until
	 * NO_MORE_LAYER.
	 */
	private static Class<?> loadLayerClass(String classFullNamePattern) {
		LayerDefination currentLayer = ObjectContainer
				.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while (currentLayer != null) {
			String classFullName = String.format(classFullNamePattern,
					currentLayer.getLayerName().toLowerCase());
			try {
				ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
				LayerClassLoader classLoader = classLoaderManager
						.getLayerClassLoader(currentLayer.getLayerName());
				return classLoader.loadClass(classFullName);
			} catch (ClassNotFoundException e) {
				String lowerLayerName = currentLayer.getLowerLayer();
				if (lowerLayerName.equals(LayerConstants.NO_MORE_LAYER)) {
					break;
				}
				currentLayer = ObjectContainer.getInstance(
						LayerDefinationManager.class).getLayer(lowerLayerName);
			}
		}
		throw new ERPException(ERPExceptionType.WARN, String.format(
				"在所有层中均未加载到指定的类：%s", classFullNamePattern));
	}

	@Override
	public synchronized void resetAll() {
		layerClassCache = new HashMap<String, Class<?>>();

	}

	@Override
	public synchronized Class<?> getLayerClassById(String entityId) {
		return null;
	}

}
