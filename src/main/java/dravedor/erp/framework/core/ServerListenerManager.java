/*
 * Registers ServerListener callbacks and fires the start and stop notifications to them.
 */
package dravedor.erp.framework.core;

/**
 * ServerListener的管理
 */
public interface ServerListenerManager {

	void addListener(ServerListener listener);

	void fireServerStarted();

	void fireServerStopping();
}
