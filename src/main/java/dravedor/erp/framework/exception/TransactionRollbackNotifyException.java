/*
 * Always a WARN-level ERPException with a fixed message; its constructor takes no arguments.
 */
package dravedor.erp.framework.exception;

/**
 * 事务回滚后抛出的通知异常(ttsrollback)，用于停止后续程序的运行
 */
public class TransactionRollbackNotifyException extends ERPException {

	private static final long serialVersionUID = 1L;

	public TransactionRollbackNotifyException() {
		super(ERPExceptionType.WARN, "事务已回滚");
	}
}
