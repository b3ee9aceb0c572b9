/*
 * Base type for a business log output target; each subclass decides where an entry goes.
 */
package dravedor.erp.framework.logging.bizlog;

/**
 * 业务日志输出组件的基类，由BizLogAppenderChain依次调用
 */
public abstract class BizLogAppenderBase {

	public abstract void writeLog(BizLog bizLog);
}
