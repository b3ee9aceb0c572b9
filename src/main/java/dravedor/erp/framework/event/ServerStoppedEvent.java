package dravedor.erp.framework.event;

/**
 * 数字域开始关闭事件
 */
public class ServerStoppedEvent extends ApplicationEvent {
}
