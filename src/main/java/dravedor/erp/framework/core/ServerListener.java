/*
 * Callback pair invoked once the server has started and when it begins to stop.
 */
package dravedor.erp.framework.core;

/**
 * 服务启动、关闭监听
 */
public interface ServerListener {

	void serverStarted();

	void serverStopping();
}
