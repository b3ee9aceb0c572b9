/*
 * Holds, in final fields, a plugin's name, the name of the solution it belongs to and its
 * directory. SolutionPluginDefinitionManager registers and looks up each definition by that name.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;

/**
 * 应用插件定义：插件名(即其Java包名前缀)、所属应用名及插件目录(plg层下的&lt;插件名&gt;目录)
 */
public class SolutionPluginDefinition {

	private final String name;

	private final String solutionName;

	private final File pluginDir;

	public SolutionPluginDefinition(String name, String solutionName, File pluginDir) {
		this.name = name;
		this.solutionName = solutionName;
		this.pluginDir = pluginDir;
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public File getPluginDir() {
		return pluginDir;
	}
}
