package dravedor.erp.framework.security;

/**
 * 会话类型
 */
public enum SessionType {
	/** 登录用户的会话 */
	User,
	/** 服务程序(ServiceDispatcher)运行时的会话，编号以service_开头 */
	Service
}
