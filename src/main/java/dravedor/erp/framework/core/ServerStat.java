/*
 * Singleton view of server state that reads ERPServer directly; it counts as started only while
 * the state is RUNNING, and the id is ERPServer's start id.
 */
package dravedor.erp.framework.core;

/**
 * 当前服务的运行状态
 */
public class ServerStat {

	private static final ServerStat stat = new ServerStat();

	public static ServerStat getStat() {
		return stat;
	}

	public boolean isStarted() {
		return ERPServer.getServerState() == ERPServer.State.RUNNING;
	}

	public String getServerStatId() {
		return ERPServer.getStartId();
	}
}
