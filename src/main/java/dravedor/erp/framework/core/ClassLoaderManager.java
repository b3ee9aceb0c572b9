/*
 * Builds and looks up the class loaders of the layered runtime. init chains one LayerClassLoader
 * per layer, lowest first, with each loader's parent being the previous layer's loader and the
 * bottom one parented by this class's own loader. It then asks SolutionLoaderManager to resolve
 * solutions, which calls back into createSolutionClassLoader and createSolutionPluginClassLoader.
 * Solution loaders sit under the current (highest) layer loader and plugin loaders under their
 * solution's loader, so a plugin's solution must be created first. Both maps are guarded by this
 * object's monitor.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 类装载器管理：每层一个LayerClassLoader(自低向高逐级委托)，每个应用及插件一个LayerAppClassLoader
 */
public class ClassLoaderManager {

	private Map<String, LayerClassLoader> layerClassLoaders = new LinkedHashMap<String, LayerClassLoader>();

	private Map<String, LayerAppClassLoader> appClassLoaders = new LinkedHashMap<String, LayerAppClassLoader>();

	/** 层解析后创建各层类装载器，再解析应用、插件并创建其类装载器 */
	public void init() {
		// Both maps are replaced rather than cleared, so a second init discards every loader built
		// before it.
		synchronized (this) {
			layerClassLoaders = new LinkedHashMap<String, LayerClassLoader>();
			appClassLoaders = new LinkedHashMap<String, LayerAppClassLoader>();
			ClassLoader parent = ClassLoaderManager.class.getClassLoader();
			for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
				LayerClassLoader classLoader = new LayerClassLoader(layer, parent);
				layerClassLoaders.put(layer.getLayerName(), classLoader);
				// Advancing parent on each pass makes every layer delegate to the one before it in
				// the manager's list, which is ordered from low to high.
				parent = classLoader;
			}
		}
		// Runs after the layer map is filled, because solution loaders take the current layer's
		// loader as their parent.
		ObjectContainer.getInstance(SolutionLoaderManager.class).resolveSolutions();
	}

	public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
		LayerClassLoader classLoader = layerClassLoaders.get(layerName);
		if (classLoader == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层%s的类装载器不存在", layerName));
		}
		return classLoader;
	}

	/** 当前(最高)层的类装载器，层未解析时为Web应用的类装载器 */
	public synchronized ClassLoader getCurrentLayerClassLoader() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination currentLayer = layerDefinationManager == null ? null : layerDefinationManager.getCurrentLayer();
		// Falls back to this class's loader when no manager is registered, no layer exists, or the
		// current layer has no loader yet, as happens before init.
		if (currentLayer == null || !layerClassLoaders.containsKey(currentLayer.getLayerName())) {
			return ClassLoaderManager.class.getClassLoader();
		}
		return layerClassLoaders.get(currentLayer.getLayerName());
	}

	/** 创建应用的类装载器，父装载器为当前层的类装载器 */
	public synchronized LayerAppClassLoader createSolutionClassLoader(String solutionName, File... binaryDirs) {
		LayerAppClassLoader classLoader = new LayerAppClassLoader(solutionName, solutionName, getCurrentLayerClassLoader(), binaryDirs);
		appClassLoaders.put(solutionName, classLoader);
		return classLoader;
	}

	/** 创建插件的类装载器，父装载器为其所属应用的类装载器 */
	public synchronized LayerAppClassLoader createSolutionPluginClassLoader(String pluginName, String solutionName, File binaryDir) {
		LayerAppClassLoader solutionClassLoader = appClassLoaders.get(solutionName);
		if (solutionClassLoader == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("插件%s所属应用%s的类装载器不存在", pluginName, solutionName));
		}
		LayerAppClassLoader classLoader = new LayerAppClassLoader(pluginName, solutionName, solutionClassLoader, binaryDir);
		// Plugins and solutions share one map, so a plugin with the same name as a solution
		// replaces that solution's entry.
		appClassLoaders.put(pluginName, classLoader);
		return classLoader;
	}

	/** 应用或插件的类装载器，不存在时返回null */
	public synchronized LayerAppClassLoader getAppClassLoader(String solutionOrPluginName) {
		return appClassLoaders.get(solutionOrPluginName);
	}
}
