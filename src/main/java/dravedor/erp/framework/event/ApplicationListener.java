/*
 * Receives application events of the type named by its type argument.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件监听，按泛型参数的事件类型接收事件
 */
public interface ApplicationListener<E extends ApplicationEvent> {

	void onApplicationEvent(E event);
}
