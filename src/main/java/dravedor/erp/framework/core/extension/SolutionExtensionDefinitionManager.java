/*
 * Keeps a registry from solution name to extension directory, in insertion order, with every
 * method holding the instance lock. Adding a name again replaces its directory but keeps its
 * place. For a name that was never added, the existence check gives false and the directory lookup
 * gives null.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 应用扩展(ext层下以应用名命名的目录，对应用及其插件的定制开发)管理
 */
public class SolutionExtensionDefinitionManager {

	private final Map<String, File> extensionDirs = new LinkedHashMap<String, File>();

	public synchronized void addSolutionExtension(String solutionName, File extensionDir) {
		extensionDirs.put(solutionName, extensionDir);
	}

	public synchronized boolean solutionExtensionExists(String solutionName) {
		return extensionDirs.containsKey(solutionName);
	}

	/** 应用扩展目录，不存在时返回null */
	public synchronized File getSolutionExtensionDir(String solutionName) {
		return extensionDirs.get(solutionName);
	}
}
