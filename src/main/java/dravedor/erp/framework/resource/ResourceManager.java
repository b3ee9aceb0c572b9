/*
 * Registers a single ResourceManager instance in the object container under its own class.
 * registerObjects must run before anything looks the instance up.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 资源管理，启动时注册到ObjectContainer
 */
public class ResourceManager {

	public static void registerObjects() {
		ObjectContainer.registerInstance(ResourceManager.class, new ResourceManager());
	}
}
