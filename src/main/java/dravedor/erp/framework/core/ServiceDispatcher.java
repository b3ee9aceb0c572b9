/*
 * Runs code under a temporary service user session. supplyService registers a Service-type
 * UserSession in the current data area, opens a fresh data session and runs the supplier.
 * Afterwards it closes the data session, removes the user session and restores the thread-local
 * values it changed. The async variants capture the caller's data area and context class loader
 * and replay them on a daemon pool thread. They wipe that thread's local state afterwards, so a
 * pooled thread carries nothing into its next task.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.ServiceUserSessionProviderImpl;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * 以指定用户的服务会话运行程序：在调用者的当前数据区注册服务会话(编号以service_开头)，
 * 并在新的数据会话中运行，结束后关闭数据会话、注销服务会话并恢复线程状态
 */
public class ServiceDispatcher {

	private static final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Cached pool: threads are created on demand, reused while idle and numbered through
	 * threadCount, and being daemons they do not keep the JVM alive.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "ServiceDispatcher-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	/** 在当前线程中运行 */
	public static void runService(String userId, Runnable runnable) {
		// Wraps the Runnable as a Supplier that returns null, so both paths share supplyService.
		supplyService(userId, () -> {
			runnable.run();
			return null;
		});
	}

	/** 在服务线程中运行 */
	public static CompletableFuture<Void> runAsyncService(String userId, Runnable runnable) {
		return supplyAsyncService(userId, () -> {
			runnable.run();
			return null;
		});
	}

	/** 在服务线程中运行并返回结果，使用调用者的数据区及上下文类装载器 */
	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier) {
		// Captured on the caller's thread, because a pool thread does not have the caller's data
		// area or class loader.
		String dataArea = DataAreaHelper.getCurrentDataArea();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return CompletableFuture.supplyAsync(() -> {
			Thread.currentThread().setContextClassLoader(classLoader);
			DataAreaHelper.setCurrentDataArea(dataArea);
			try {
				return supplyService(userId, supplier);
			} finally {
				// Clears all thread-local state and resets the context loader so a reused pool
				// thread starts clean, even when the supplier threw.
				ThreadLocalManager.clear();
				Thread.currentThread().setContextClassLoader(null);
			}
		}, executor);
	}

	private static <T> T supplyService(String userId, Supplier<T> supplier) {
		// On the async path this is the data area that supplyAsyncService has just set.
		String dataArea = DataAreaHelper.getCurrentDataArea();
		UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
		// A data area with no registered UserSessionManager is reported as missing.
		if (userSessionManager == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区%s不存在", dataArea));
		}
		UserSession serviceSession = new UserSession(SessionType.Service, userId);
		serviceSession.setUserName(userId);
		serviceSession.setProperty(DataAreaHelper.DATA_AREA_KEY, dataArea);

		// Saved before anything changes, so the finally block can put the caller's values back;
		// null means the value was absent.
		Object oldDataArea = ThreadLocalManager.getProperty(DataAreaHelper.DATA_AREA_KEY);
		Object oldServiceSessionId = ThreadLocalManager.getProperty(ServiceUserSessionProviderImpl.SERVICE_SESSION_ID);
		Object oldDravedorSessionId = ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		DataAreaHelper.setCurrentDataArea(dataArea);
		try {
			// Registration happens inside the outer try, so if it fails the finally block still
			// attempts removal and restores thread state.
			userSessionManager.registerNewSession(serviceSession);
			ThreadLocalManager.setProperty(ServiceUserSessionProviderImpl.SERVICE_SESSION_ID, serviceSession.getUserSessionId());

			// 新的数据会话成为当前线程的数据会话，关闭后恢复外层会话
			DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
			DravedorSession dravedorSession = sessionFactory.newDravedorSession();
			try {
				return supplier.get();
			} finally {
				// The data session is closed before the user session is removed.
				sessionFactory.closeDravedorSession(dravedorSession);
			}
		} finally {
			try {
				// The nested finally restores the thread-locals even when removing the session
				// throws.
				userSessionManager.removeSession(serviceSession);
			} finally {
				restore(DataAreaHelper.DATA_AREA_KEY, oldDataArea);
				restore(ServiceUserSessionProviderImpl.SERVICE_SESSION_ID, oldServiceSessionId);
				// Restoring this id sends the thread back to the caller's data session, if it had
				// one.
				restore(ThreadConstants.DRAVEDOR_SESSION_ID, oldDravedorSessionId);
			}
		}
	}

	private static void restore(String name, Object value) {
		// Example: on a fresh pool thread every saved value was null, so all three properties are
		// removed rather than set.
		if (value == null) {
			ThreadLocalManager.removeProperty(name);
		} else {
			ThreadLocalManager.setProperty(name, value);
		}
	}
}
