/*
 * Writes one info log line when the server finishes starting and one when it begins stopping. Each
 * line is the server stat id, a millisecond timestamp and the event word, joined by vertical bars.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.logging.utils.DateTimeUtils;

import java.util.Date;

/**
 * 记录服务的启动完成与关闭
 */
public class LogServerListenerImpl implements ServerListener {

	private static Logger log = Logger.getLogger(LogServerListenerImpl.class);

	@Override
	public void serverStarted() {
		// The timestamp is taken when the listener runs, not when startup itself began.
		log.info(String.format("%s|%s|started", ServerStat.getStat().getServerStatId(),
				DateTimeUtils.formatToMillisecond(new Date())));
	}

	@Override
	public void serverStopping() {
		log.info(String.format("%s|%s|stopping", ServerStat.getStat().getServerStatId(),
				DateTimeUtils.formatToMillisecond(new Date())));
	}
}
