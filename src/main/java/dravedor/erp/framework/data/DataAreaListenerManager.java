/*
 * Broadcasts data area lifecycle events to the registered listeners in registration order. A
 * listener that throws is logged and skipped.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 数据区监听管理，向所有监听者通知数据区事件，单个监听者出错不影响其他监听者
 */
public class DataAreaListenerManager {

	private static Logger log = Logger.getLogger(DataAreaListenerManager.class);

	/**
	 * Copy-on-write, so listeners can be added while an event is being fired, and each fire
	 * iterates a snapshot. A listener added twice is called twice.
	 */
	private final List<DataAreaListener> listeners = new CopyOnWriteArrayList<DataAreaListener>();

	public void addListener(DataAreaListener listener) {
		listeners.add(listener);
	}

	public void fireDataAreaCreated(String dataArea) {
		fire(dataArea, "created", l -> l.onDataAreaCreated(dataArea));
	}

	public void fireDataAreaInitialized(String dataArea) {
		fire(dataArea, "initialized", l -> l.onDataAreaIntialized(dataArea));
	}

	public void fireDataAreaActivated(String dataArea) {
		fire(dataArea, "activated", l -> l.onDataAreaActivated(dataArea));
	}

	public void fireDataAreaDisabled(String dataArea) {
		fire(dataArea, "disabled", l -> l.onDataAreaDisabled(dataArea));
	}

	private void fire(String dataArea, String event, Consumer<DataAreaListener> action) {
		for (DataAreaListener listener : listeners) {
			try {
				action.accept(listener);
			} catch (Exception e) {
				log.warn(String.format("数据区%s的%s事件处理错误：%s", dataArea, event, listener.getClass().getName()), e);
			}
		}
	}
}
