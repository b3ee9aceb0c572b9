/*
 * Registers plugin definitions by plugin name, in insertion order, with every method holding the
 * instance lock. Adding a plugin whose name is already registered replaces the earlier definition
 * but keeps its original position. Both list queries build a new list, filtered or whole, in that
 * order, so callers can change it without touching the registry.
 */
package dravedor.erp.framework.core.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用插件定义管理
 */
public class SolutionPluginDefinitionManager {

	private final Map<String, SolutionPluginDefinition> plugins = new LinkedHashMap<String, SolutionPluginDefinition>();

	public synchronized void addSolutionPlugin(SolutionPluginDefinition plugin) {
		plugins.put(plugin.getName(), plugin);
	}

	/** 按插件名取得插件定义，不存在时返回null */
	public synchronized SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		return plugins.get(pluginName);
	}

	/** 应用的所有插件 */
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> result = new ArrayList<SolutionPluginDefinition>();
		for (SolutionPluginDefinition plugin : plugins.values()) {
			// equals is called on the stored solution name, so a null argument matches no plugin.
			if (plugin.getSolutionName().equals(solutionName)) {
				result.add(plugin);
			}
		}
		return result;
	}

	/** 所有插件 */
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins() {
		return new ArrayList<SolutionPluginDefinition>(plugins.values());
	}
}
