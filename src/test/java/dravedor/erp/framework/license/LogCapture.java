/*
 * A log4j appender added to the root logger that keeps every event in memory so tests can look
 * events up by message text. Nothing here removes it, so events from later code keep being added
 * to the same instance.
 */
package dravedor.erp.framework.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** 收集根日志的日志事件 */
class LogCapture extends AppenderSkeleton {
	/**
	 * A copy-on-write list lets log calls from other threads add events while a test reads the
	 * list.
	 */
	final List<LoggingEvent> events = new CopyOnWriteArrayList<LoggingEvent>();

	static LogCapture attach() {
		LogCapture capture = new LogCapture();
		Logger.getRootLogger().addAppender(capture);
		return capture;
	}

	boolean hasMessage(String text) {
		return events.stream().anyMatch(e -> String.valueOf(e.getMessage()).contains(text));
	}

	/**
	 * Returns the throwable of the first matching event that has one, or null when none matches.
	 * String.valueOf turns a null message into "null" before the match.
	 */
	Throwable throwableOf(String text) {
		return events.stream().filter(e -> e.getThrowableInformation() != null && String.valueOf(e.getMessage()).contains(text)).findFirst()
				.map(e -> e.getThrowableInformation().getThrowable()).orElse(null);
	}

	protected void append(LoggingEvent event) {
		events.add(event);
	}

	public void close() {
	}

	public boolean requiresLayout() {
		return false;
	}
}
