/*
 * Keeps an in-memory, append-only list of extension session providers, which the session manager
 * walks in insertion order after its built-in providers.
 */
package dravedor.erp.framework.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UserSessionProvider 管理器，查询和注册扩展的Provider
 *
 */
public class UserSessionProviderManagerImpl implements UserSessionProviderManager {

    // 可选扩展列表
    private List<ExtensionUserSessionProvider> extensionProviders = new ArrayList<>();


    @Override
    public List<ExtensionUserSessionProvider> getExtensionSessionProviders() {
        // The view is read-only but live, so providers added later appear in views returned
        // earlier.
        return Collections.unmodifiableList(extensionProviders);
    }


    @Override
    public synchronized void addExtendsionSessionProvider(ExtensionUserSessionProvider extendsionSessionProvider) {

        // Nulls are ignored. Duplicates are not checked, so a provider added twice is consulted
        // twice.
        if(extendsionSessionProvider == null)
            return;

        extensionProviders.add(extendsionSessionProvider);
    }
}
