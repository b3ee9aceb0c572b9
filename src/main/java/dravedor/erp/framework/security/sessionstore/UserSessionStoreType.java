package dravedor.erp.framework.security.sessionstore;

/**
 * 登录用户会话的存储方式(session-configuration的dravedor.framework.security.session.store)
 */
public enum UserSessionStoreType {
	/** 进程内存 */
	Memory,
	/** 数据区的数据库 */
	JDBC,
	/** Redis */
	Redis
}
