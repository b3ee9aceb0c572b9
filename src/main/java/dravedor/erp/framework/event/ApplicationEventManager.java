/*
 * Keeps application listeners and delivers each published event to those whose declared event type
 * matches. Afterwards it tells ServerListenerManager about server start and stop events.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListenerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.GenericTypeResolver;

/**
 * 应用事件管理：保存监听并按事件类型分发
 */
public class ApplicationEventManager {

	private final List<ApplicationListener<?>> listeners = new CopyOnWriteArrayList<ApplicationListener<?>>();

	public void addApplicationListener(ApplicationListener<?> listener) {
		// Duplicates are judged by equals, so the same listener registered twice still receives
		// each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void publishApplicationEvent(ApplicationEvent event) {
		try {
			for (ApplicationListener listener : listeners) {
				// A listener declared as ApplicationListener<UserSessionCreatedEvent> gets only
				// those events and their subclasses. When the type argument cannot be resolved,
				// the listener gets every event.
				Class<?> eventType = GenericTypeResolver.resolveTypeArgument(listener.getClass(), ApplicationListener.class);
				if (eventType == null || eventType.isInstance(event)) {
					// An exception here stops delivery to the remaining listeners and propagates
					// after the finally block runs.
					listener.onApplicationEvent(event);
				}
			}
		} finally {
			// 服务启动、关闭同时通知ServerListener(应用监听出错时也通知)
			ServerListenerManager serverListenerManager = ObjectContainer.getInstance(ServerListenerManager.class);
			if (serverListenerManager != null) {
				if (event instanceof ServerStartedEvent) {
					serverListenerManager.fireServerStarted();
				} else if (event instanceof ServerStoppedEvent) {
					serverListenerManager.fireServerStopping();
				}
			}
		}
	}
}
