/*
 * Callbacks that DataAreaListenerManager invokes as each data area is created, initialized,
 * activated and disabled.
 */
package dravedor.erp.framework.data;

/**
 * 数据区事件监听：创建、初始化、激活、停用
 */
public interface DataAreaListener {

	void onDataAreaCreated(String dataArea);

	void onDataAreaIntialized(String dataArea);

	void onDataAreaActivated(String dataArea);

	void onDataAreaDisabled(String dataArea);
}
