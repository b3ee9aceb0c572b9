package dravedor.erp.framework.core;

/**
 * 线程及HTTP会话中使用的属性名
 */
public interface ThreadConstants {

	/** 当前线程的数据会话id */
	String DRAVEDOR_SESSION_ID = "Dravedor_Session_Id";

	/** HTTP会话中保存的用户会话 */
	String USER_SESSION = "Dravedor_User_Session";
}
