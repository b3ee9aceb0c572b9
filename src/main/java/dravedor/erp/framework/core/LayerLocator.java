/*
 * Resolves the layers root as Project/Layers under the directory that the registered
 * DravedorEnvironment reports.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 定位层根目录：数字域根目录下的Project/Layers
 */
public class LayerLocator {

	private static final String LAYERS_ROOT_PATH = "Project/Layers";

	public File getLayersRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), LAYERS_ROOT_PATH);
	}
}
