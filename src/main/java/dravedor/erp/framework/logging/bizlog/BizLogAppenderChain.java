/*
 * Contract for handing one business log entry to every registered output target.
 */
package dravedor.erp.framework.logging.bizlog;

/**
 * 业务日志输出链：一条业务日志交给链上的每个输出组件
 */
public interface BizLogAppenderChain {

	void addAppender(BizLogAppenderBase appender);

	void writeLog(BizLog bizLog);
}
