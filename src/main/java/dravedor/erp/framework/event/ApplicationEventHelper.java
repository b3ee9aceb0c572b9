/*
 * Static entry points to the ApplicationEventManager held by the object container.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 应用事件的静态入口
 */
public class ApplicationEventHelper {

	public static void publishApplicationEvent(ApplicationEvent event) {
		ApplicationEventManager manager = ObjectContainer.getInstance(ApplicationEventManager.class);
		// Publishing does nothing when the container returns no manager.
		if (manager != null) {
			manager.publishApplicationEvent(event);
		}
	}

	public static void addApplicationListener(ApplicationListener<?> listener) {
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(listener);
	}
}
