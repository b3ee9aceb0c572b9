/*
 * Creates, looks up and closes DravedorSessions; each thread's current session is found through a
 * thread-local session id.
 */
package dravedor.erp.framework.data;

import java.util.Map;

/**
 * DravedorSession的创建、取得及关闭，当前会话由线程变量ThreadConstants.DRAVEDOR_SESSION_ID确定
 */
public interface DravedorSessionFactory {

	Map<String, DravedorSession> getSessionMap();

	DravedorSession newDravedorSession();

	DravedorSession getCurrentDravedorSession();

	void closeCurrentDravedorSession();

	void closeDravedorSession(DravedorSession dravedorSession);
}
