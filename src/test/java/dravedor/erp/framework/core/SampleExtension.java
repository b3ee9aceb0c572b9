/*
 * Test extension that implements the application, server, data area and Runnable contracts. It
 * appends a marker to the shared calls list for each notification, so tests can see which hooks
 * ran. Event markers are simple class names, and data area markers combine a prefix with the area
 * name, e.g. initialized:dat.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用的容器扩展，由META-INF/dravedor/{framework,container,gotmodel}下的扩展配置注册，记录收到的通知
 */
public class SampleExtension implements ApplicationListener<ApplicationEvent>, ServerListener, DataAreaListener, Runnable {

	/**
	 * Static, so markers from framework-created instances are visible to the tests; copy-on-write
	 * allows concurrent appends.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	/** 为true时收到ServerStartedEvent后抛出异常 */
	public static volatile boolean failOnStarted;

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		calls.add(event.getClass().getSimpleName());
		// The event name is recorded before the throw, so a failing start still shows
		// ServerStartedEvent.
		if (failOnStarted && event instanceof ServerStartedEvent) {
			throw new IllegalStateException("应用监听出错");
		}
	}

	@Override
	public void serverStarted() {
		calls.add("serverStarted");
	}

	@Override
	public void serverStopping() {
		calls.add("serverStopping");
	}

	@Override
	public void onDataAreaCreated(String dataArea) {
		calls.add("created:" + dataArea);
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
		calls.add("initialized:" + dataArea);
	}

	@Override
	public void onDataAreaActivated(String dataArea) {
		calls.add("activated:" + dataArea);
	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
		calls.add("disabled:" + dataArea);
	}

	@Override
	public void run() {
		// ERPServerTest checks only that a Runnable is registered, not that run was called.
		calls.add("run");
	}
}
