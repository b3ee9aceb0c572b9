package dravedor.erp.framework.core;

/**
 * 数据区的WebSocket连接管理
 */
public interface WebSocketManager {
}
