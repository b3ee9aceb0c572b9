/*
 * Wires the core module into the object container while the server starts. It registers the config
 * and naming services and adds the token session provider. Calls outside the STARTING state are
 * rejected. The config service constructor runs here, so a DravedorOS node publishes its license
 * state during registration.
 */
package dravedor.erp.os.core;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ERPServer.State;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSessionProviderManager;

public class DravedorOSManager
{
	/**
	 * 注册GongqiOS相关对象
	 */
	public static void registerObjects()
	{
		if (ERPServer.getServerState() != State.STARTING)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务器当前状态不允许执行此操作，仅支持%s状态下执行", State.STARTING.name()));
		}

		ObjectContainer.registerInstance(DravedorOSConfigService.class, new DravedorOSConfigServiceImpl());
		ObjectContainer.registerInstance(DravedorOSNamingService.class, new DravedorOSNamingServiceImpl());

		ObjectContainer.getInstance(UserSessionProviderManager.class).addExtendsionSessionProvider(new DomainUserSessionProvider());
	}
}
