/*
 * Contract for a registry of extension session providers: callers add providers and read back the
 * list of those registered.
 */
package dravedor.erp.framework.security;

import java.util.List;

/**
 * 扩展会话提供者的管理器
 */
public interface UserSessionProviderManager {

	List<ExtensionUserSessionProvider> getExtensionSessionProviders();

	void addExtendsionSessionProvider(ExtensionUserSessionProvider extendsionSessionProvider);
}
