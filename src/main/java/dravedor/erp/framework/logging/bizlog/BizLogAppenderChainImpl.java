/*
 * Hands each business log entry to every registered appender in registration order. An exception
 * from one appender is logged and swallowed, so the rest still run and the caller never sees it.
 */
package dravedor.erp.framework.logging.bizlog;

import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BizLogAppenderChainImpl implements BizLogAppenderChain {

	private static Logger log = Logger.getLogger(BizLogAppenderChainImpl.class);

	/**
	 * The copy-on-write list lets appenders be added while writeLog is looping; a running loop
	 * keeps the list as it was when it began.
	 */
	private final List<BizLogAppenderBase> appenders = new CopyOnWriteArrayList<BizLogAppenderBase>();

	@Override
	public void addAppender(BizLogAppenderBase appender) {
		appenders.add(appender);
	}

	@Override
	public void writeLog(BizLog bizLog) {
		// 单个输出组件出错不影响其它组件，也不影响业务
		for (BizLogAppenderBase appender : appenders) {
			try {
				appender.writeLog(bizLog);
			} catch (Exception e) {
				// Only Exception is caught here, so an Error thrown by an appender still ends the
				// loop and reaches the caller.
				log.warn(String.format("业务日志输出错误：%s", appender.getClass().getName()), e);
			}
		}
	}
}
