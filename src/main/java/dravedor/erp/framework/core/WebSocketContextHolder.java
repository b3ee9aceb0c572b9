/*
 * Reads the EndpointConfig that was put into the current thread's property map under a fixed key,
 * and returns null when none was put there.
 */
package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;

/**
 * 当前线程处理的WebSocket连接的EndpointConfig(其用户属性中保存HttpSession)
 */
public class WebSocketContextHolder {

	private static final String ENDPOINT_CONFIG = "Dravedor_WebSocket_EndpointConfig";

	public static EndpointConfig getEndpointConfig() {
		return (EndpointConfig) ThreadLocalManager.getProperty(ENDPOINT_CONFIG);
	}
}
