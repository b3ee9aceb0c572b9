/*
 * Implements WebSocketManager without declaring any members of its own.
 */
package dravedor.erp.framework.core;

public class WebSocketManagerImpl implements WebSocketManager {
}
