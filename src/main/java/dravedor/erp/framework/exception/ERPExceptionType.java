/*
 * Severity level carried by each ERPException.
 */
package dravedor.erp.framework.exception;

/**
 * 异常级别：WARN为业务提示，ERROR为系统错误
 */
public enum ERPExceptionType {
	WARN, ERROR
}
