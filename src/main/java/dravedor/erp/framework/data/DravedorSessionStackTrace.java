/*
 * Per-thread log of transaction demarcation calls, kept in ThreadLocalManager and used to explain
 * an unbalanced ttsbegin when a session ends. record stores the action, the level before the call,
 * the call stack and the time. toString renders one line per entry, showing the level change and
 * the calling frame.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class DravedorSessionStackTrace {

	private static final Logger logger = Logger.getLogger(DravedorSessionStackTrace.class);

	/**
	 * Shadows java.lang.StackTraceElement inside this class, so the stackTrace field uses the
	 * fully qualified name.
	 */
	private class StackTraceElement {
		String action;
		int transactionLevel;
		java.lang.StackTraceElement[] stackTrace;
		long timestamp;
	}

	/**
	 * Only grows; no method in this class removes entries.
	 */
	private final List<StackTraceElement> traceElements = new ArrayList<>();

	private DravedorSessionStackTrace() {
	};

	public static DravedorSessionStackTrace current() {
		DravedorSessionStackTrace stackTrace = (DravedorSessionStackTrace) ThreadLocalManager
				.getProperty(DravedorSessionStackTrace.class.getName());
		if (stackTrace == null) {
			stackTrace = new DravedorSessionStackTrace();
			ThreadLocalManager.setProperty(DravedorSessionStackTrace.class.getName(), stackTrace);
		}
		return stackTrace;
	}

	void record(String action, int transactionLevel) {
		// Unknown actions are logged and dropped, which keeps the three branches in toString
		// exhaustive.
		if (!"ttsbegin".equals(action) && !"ttscommit".equals(action) && !"ttsrollback".equals(action)) {
			logger.warn(String.format("DravedorSession堆栈跟踪不支持操作类型：%s", action));
			return;
		}
		StackTraceElement traceElement = new StackTraceElement();
		traceElement.action = action;
		traceElement.transactionLevel = transactionLevel;
		traceElement.stackTrace = new Throwable().getStackTrace();
		traceElement.timestamp = System.currentTimeMillis();
		this.traceElements.add(traceElement);
	}

	public boolean isEmpty() {
		return this.traceElements.isEmpty();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Precondition: at least one entry, since get() on an empty stream throws; runInSession
		// checks isEmpty before calling.
		int maxLevel = this.traceElements.stream().map(stackElement -> stackElement.transactionLevel)
				.max(Integer::compare).get();
		for (StackTraceElement stackTraceElement : this.traceElements) {
			if ("ttsbegin".equals(stackTraceElement.action)) {
				// Example with begin at 0, begin at 1, commit at 2 and commit at 1: maxLevel is 2,
				// the lines read 0-->1, 1-->2, 2-->1 and 1-->0, and the commit at 2 gets one
				// leading block plus one inner block.
				for (int i = 0; i < stackTraceElement.transactionLevel; i++) {
					buffer.append("    ");
				}
			} else if ("ttscommit".equals(stackTraceElement.action)) {
				for (int i = 1; i < stackTraceElement.transactionLevel; i++) {
					buffer.append("    ");
				}
			} else if ("ttsrollback".equals(stackTraceElement.action)) {

			}

			String indentSpace = "";
			for (int i = 0; i < maxLevel - stackTraceElement.transactionLevel; i++) {
				indentSpace += "    ";
			}
			if ("ttscommit".equals(stackTraceElement.action)) {
				indentSpace = indentSpace + "    ";
			}
			buffer.append(String.format("%11s    %slevel：%s-->", stackTraceElement.action, indentSpace,
					stackTraceElement.transactionLevel));
			if ("ttsbegin".equals(stackTraceElement.action)) {
				buffer.append(stackTraceElement.transactionLevel + 1);
			} else if ("ttscommit".equals(stackTraceElement.action)) {
				buffer.append(stackTraceElement.transactionLevel - 1);
			} else if ("ttsrollback".equals(stackTraceElement.action)) {
				buffer.append(0);
			}

			// 下标2为调用ttsbegin/ttscommit/ttsrollback的位置
			java.lang.StackTraceElement callStackElement = stackTraceElement.stackTrace[2];
			buffer.append(String.format("    %s.%s(%s:%s)", callStackElement.getClassName(),
					callStackElement.getMethodName(), callStackElement.getFileName(),
					callStackElement.getLineNumber()));
			buffer.append(System.lineSeparator());
		}
		return buffer.toString();
	}
}
