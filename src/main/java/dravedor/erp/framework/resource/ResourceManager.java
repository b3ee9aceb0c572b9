package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 资源管理：数字域资源目录(容器目录下的resources)
 */
public class ResourceManager {

	private final File resourceDir;

	ResourceManager(File resourceDir) {
		this.resourceDir = resourceDir;
	}

	public static void registerObjects() {
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		ObjectContainer.registerInstance(ResourceManager.class, new ResourceManager(new File(containerDir, "resources")));
	}

	public File getResourceDir() {
		return resourceDir;
	}
}
