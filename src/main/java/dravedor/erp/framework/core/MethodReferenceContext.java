/*
 * Per-thread holder for the exception from a failed method-reference call; only same-package code
 * can set or clear it, any code can read it, and clearing removes the thread's entry.
 */
package dravedor.erp.framework.core;

/**
 * 方法引用调用失败而回退执行本方法时，保存引用调用的异常，供回退方法读取
 */
public class MethodReferenceContext {

	private static final ThreadLocal<Throwable> referenceException = new ThreadLocal<Throwable>();

	public static Throwable getReferenceException() {
		return referenceException.get();
	}

	static void setReferenceException(Throwable e) {
		referenceException.set(e);
	}

	static void clearReferenceException() {
		referenceException.remove();
	}
}
