/*
 * Lets an external authentication scheme supply the current user session, or look one up by id.
 */
package dravedor.erp.framework.security;

/**
 * 第三方认证机制的会话提供者，经UserSessionProviderManager注册
 */
public interface ExtensionUserSessionProvider {

	UserSession getCurrentUserSession();

	UserSession getUserSession(String sessionId);
}
