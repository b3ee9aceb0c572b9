/*
 * Runs a callback inside a newly created and registered DravedorSession and closes it afterwards.
 * A callback that returns while a transaction is still open counts as an error: the transaction is
 * rolled back and a WARN ERPException is thrown, carrying the recorded tts history when there is
 * any.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.function.Supplier;

public class DravedorSessionTemplate {

	private static <T> T runInSession(DravedorSessionCallBack<T> callback) {
		DravedorSession dravedorSession = null;
		try {
			dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
			T result = callback.execute();
			if (dravedorSession.existsTransaction()) {
				DravedorSessionStackTrace sessionStackTrace = DravedorSessionStackTrace.current();
				if (sessionStackTrace.isEmpty()) {
					throw new ERPException(ERPExceptionType.WARN, "关闭Session前，仍存在未提交事务！");
				} else {
					throw new ERPException(ERPExceptionType.WARN, "关闭Session前，仍存在未提交事务！",
							new Exception("DravedorSession操作堆栈：\r\n" + sessionStackTrace.toString()));
				}
			}
			return result;
		} catch (Throwable e) {
			// Also reached from the unclosed-transaction check above, so that case rolls back too;
			// checked exceptions are wrapped, unchecked ones are rethrown unchanged.
			if (dravedorSession != null && dravedorSession.existsTransaction()) {
				dravedorSession.rollbackTransaction();
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new ERPException("数据访问操作时出现错误", e);
			}
		} finally {
			if (dravedorSession != null) {
				// A failure while closing is swallowed so it cannot replace the callback's result
				// or exception.
				try {
					dravedorSession.close();
				} catch (Exception ignore) {
					// 关闭失败时忽略
				}
			}
		}
	}

	public static void run(final Runnable runnable) {
		runInSession(new DravedorSessionCallBack<Void>() {
			@Override
			public Void execute() throws Throwable {
				runnable.run();
				return null;
			}
		});
	}

	/**
	 * 执行某项操作，并提供返回值。
	 * 
	 * @param supplier
	 *            Supplier
	 */
	public static <T> T supply(final Supplier<T> supplier) {
		return runInSession(new DravedorSessionCallBack<T>() {
			@Override
			public T execute() throws Throwable {
				return supplier.get();
			}
		});
	}
}
