/*
 * Finds solutions, their extensions and their plugins in the layer directories, builds their class
 * loaders and tracks which solutions are loaded. resolveSolutions runs during
 * ClassLoaderManager.init and collects the solution directories and pairs extensions with
 * solutions. It then creates one loader per solution over its binary directory plus its
 * extension's, and finally creates plugin loaders under their solutions. loadSolution and
 * unloadSolution later register or remove a solution's plugin aspects, and getModelDirs lists
 * model directories in layer order. Every public method synchronizes on this object.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 应用(解决方案)加载管理。<br/>
 * 应用为app层目录下的子目录(目录名即应用名，也是其Java包名前缀)，插件为plg层目录下的子目录(含Plugin.xml：
 * &lt;plugin solution="所属应用名"/&gt;)，扩展为ext层目录下以所属应用名命名的子目录；各自含model/与binary/目录。
 */
public class SolutionLoaderManager {

	private static Logger log = Logger.getLogger(SolutionLoaderManager.class);

	private static final String PLUGIN_CONFIG_FILE = "Plugin.xml";

	/**
	 * Maps solution name to directory in sorted directory order; cleared and refilled by each
	 * resolveSolutions call.
	 */
	private final Map<String, File> solutionDirs = new LinkedHashMap<String, File>();

	/**
	 * Names of solutions whose plugin aspects are registered; it makes repeated load or unload
	 * calls do nothing.
	 */
	private final Set<String> loadedSolutions = new LinkedHashSet<String>();

	/** 解析应用、插件、扩展目录，创建其类装载器(层类装载器创建后由ClassLoaderManager.init调用) */
	public synchronized void resolveSolutions() {
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		// Only this map is cleared here; loadedSolutions and the extension and plugin managers
		// keep their entries across repeated calls.
		solutionDirs.clear();
		for (File dir : subDirs(LayerConstants.SOLUTION_LAYER)) {
			solutionDirs.put(dir.getName(), dir);
		}
		// Extensions are registered before the solution loaders are built, so each solution loader
		// can include its extension's binary directory.
		for (File dir : subDirs(LayerConstants.SOLUTION_EXTENSION_LAYER)) {
			if (solutionDirs.containsKey(dir.getName())) {
				extensionManager.addSolutionExtension(dir.getName(), dir);
			} else {
				log.warn(String.format("扩展%s对应的应用不存在，已忽略", dir.getAbsolutePath()));
			}
		}
		for (Map.Entry<String, File> solution : solutionDirs.entrySet()) {
			File extensionDir = extensionManager.getSolutionExtensionDir(solution.getKey());
			// The solution's own binary directory comes first, so a class present in both
			// directories is taken from the solution rather than from its extension.
			File[] binaryDirs = extensionDir == null ? new File[] { binaryDir(solution.getValue()) }
					: new File[] { binaryDir(solution.getValue()), binaryDir(extensionDir) };
			classLoaderManager.createSolutionClassLoader(solution.getKey(), binaryDirs);
		}
		// Plugins come last because createSolutionPluginClassLoader needs the solution's loader to
		// exist already.
		for (File dir : subDirs(LayerConstants.SOLUTION_PLUGIN_LAYER)) {
			// A missing Plugin.xml or blank solution attribute throws and aborts the remaining
			// plugins, while an unknown solution name only logs a warning.
			String solutionName = readPluginSolution(dir);
			if (!solutionDirs.containsKey(solutionName)) {
				log.warn(String.format("插件%s所属应用%s不存在，已忽略", dir.getName(), solutionName));
				continue;
			}
			pluginManager.addSolutionPlugin(new SolutionPluginDefinition(dir.getName(), solutionName, dir));
			classLoaderManager.createSolutionPluginClassLoader(dir.getName(), solutionName, binaryDir(dir));
		}
	}

	/** 加载所有应用 */
	public synchronized void loadSolutions() {
		for (String solutionName : solutionDirs.keySet()) {
			loadSolution(solutionName);
		}
	}

	/** 加载应用：注册其插件对应用Class实体的切面 */
	public synchronized void loadSolution(String solutionName) {
		// An unknown name throws with WARN severity, and a name already loaded returns without
		// doing anything.
		if (!solutionDirs.containsKey(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("应用%s不存在", solutionName));
		}
		if (loadedSolutions.contains(solutionName)) {
			return;
		}
		LayeredClassMethodInterceptor.registerSolutionPlugins(solutionName);
		// The name is marked loaded only after plugin registration succeeds, so a failure leaves
		// the solution unloaded and the call can be retried.
		loadedSolutions.add(solutionName);
		log.info(String.format("应用%s加载完成", solutionName));
	}

	/** 卸载应用：移除其插件切面，清除层类缓存 */
	public synchronized void unloadSolution(String solutionName) {
		// remove returns false for a solution that is not loaded, which makes unload a no-op for
		// it.
		if (!loadedSolutions.remove(solutionName)) {
			return;
		}
		LayeredClassMethodInterceptor.unregisterSolutionPlugins(solutionName);
		// Clears every cached layer class, not only this solution's classes.
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		log.info(String.format("应用%s已卸载", solutionName));
	}

	public synchronized List<String> getLoadedSolutions() {
		// Returned as a copy, in load order.
		return new ArrayList<String>(loadedSolutions);
	}

	/**
	 * 所有模型目录，按层从低到高：各层的model目录，app层后为各应用的、plg层后为各插件的、ext层后为各扩展的model目录
	 * (只含存在的目录)。层与应用解析后(FrameworkManager.init之后)可用。
	 */
	public synchronized List<File> getModelDirs() {
		List<File> dirs = new ArrayList<File>();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			// Example: for a chain of a base layer, the solution layer and the plugin layer, the
			// list holds the base model directory, the solution layer's own model directory, each
			// solution's model directory, then the plugin layer's and each plugin's.
			dirs.add(layer.getModelDir());
			if (LayerConstants.SOLUTION_LAYER.equals(layer.getLayerName())) {
				for (File dir : solutionDirs.values()) {
					dirs.add(new File(dir, LayerConstants.LAYER_MODEL_DIR_NAME));
				}
			} else if (LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layer.getLayerName())) {
				for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()) {
					dirs.add(new File(plugin.getPluginDir(), LayerConstants.LAYER_MODEL_DIR_NAME));
				}
			} else if (LayerConstants.SOLUTION_EXTENSION_LAYER.equals(layer.getLayerName())) {
				for (String solutionName : solutionDirs.keySet()) {
					File dir = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensionDir(solutionName);
					if (dir != null) {
						dirs.add(new File(dir, LayerConstants.LAYER_MODEL_DIR_NAME));
					}
				}
			}
		}
		// Directories that do not exist are dropped at the end, so the ones that exist keep their
		// layer order.
		dirs.removeIf(dir -> !dir.isDirectory());
		return dirs;
	}

	// 层目录下除model、binary外的子目录
	private static List<File> subDirs(String layerName) {
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		// A layer that is not resolved yields an empty list instead of an error.
		if (layer == null) {
			return new ArrayList<File>();
		}
		File[] dirs = new File(layer.getLayerDir()).listFiles(file -> file.isDirectory()
				&& !LayerConstants.LAYER_MODEL_DIR_NAME.equals(file.getName())
				&& !LayerConstants.LAYER_BINARY_DIR_NAME.equals(file.getName()));
		// Sorting by path gives an order based on names that does not depend on listFiles.
		Arrays.sort(dirs);
		return new ArrayList<File>(Arrays.asList(dirs));
	}

	private static File binaryDir(File dir) {
		return new File(dir, LayerConstants.LAYER_BINARY_DIR_NAME);
	}

	private static String readPluginSolution(File pluginDir) {
		File config = new File(pluginDir, PLUGIN_CONFIG_FILE);
		try {
			// A missing file passes null to the blank check and so gets the same error as an empty
			// solution attribute.
			String solutionName = config.isFile() ? new SAXReader().read(config).getRootElement().attributeValue("solution") : null;
			if (StringUtils.isBlank(solutionName)) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("插件配置%s不存在或未给出所属应用solution", config.getAbsolutePath()));
			}
			return solutionName.trim();
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("插件配置%s解析错误", config.getAbsolutePath()), e);
		}
	}
}
