package dravedor.erp.framework.event;

/**
 * 数字域启动完成事件
 */
public class ServerStartedEvent extends ApplicationEvent {
}
