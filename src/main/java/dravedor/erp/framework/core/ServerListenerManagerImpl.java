/*
 * Keeps listeners in a copy-on-write list, so each notification iterates a snapshot and listeners
 * may be added while notifications run.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ServerListenerManagerImpl implements ServerListenerManager {

	private static Logger log = Logger.getLogger(ServerListenerManagerImpl.class);

	private final List<ServerListener> listeners = new CopyOnWriteArrayList<ServerListener>();

	@Override
	public void addListener(ServerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void fireServerStarted() {
		// An exception from one listener here propagates and skips the listeners after it.
		for (ServerListener listener : listeners) {
			listener.serverStarted();
		}
	}

	@Override
	public void fireServerStopping() {
		for (ServerListener listener : listeners) {
			// Each stop callback is isolated: a failure is logged as a warning and the other
			// listeners are still notified.
			try {
				listener.serverStopping();
			} catch (Exception e) {
				log.warn("ServerListener关闭处理错误", e);
			}
		}
	}
}
