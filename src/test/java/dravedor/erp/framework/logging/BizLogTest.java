/*
 * Checks that a business log entry reaches every appender in the chain, including the logger of
 * the current data area. A collector appender records each event as "logger name|message". The
 * test creates and disables a data-area logger through listener events, and checks that a logger
 * still writes after a serialisation round trip.
 */
package dravedor.erp.framework.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.logging.bizlog.BizLog;
import dravedor.erp.framework.logging.bizlog.BizLogAppenderChain;
import dravedor.erp.test.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class BizLogTest {

	/**
	 * Per-area loggers are children of this name, such as DATA_AREA_LOGGERS + ".dat".
	 */
	private static final String DATA_AREA_LOGGERS = Log4jMultiDataAreaBizLogAppenderImpl.class.getName();

	/** 收到的日志：logger名|消息 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private boolean logged(String loggerSuffix, String text) {
		// An empty suffix matches any logger name, because every entry contains "|".
		return events.stream().anyMatch(e -> e.contains(loggerSuffix + "|") && e.contains(text));
	}

	@Test
	public void bizLogReachesEveryAppenderAndTheCurrentDataAreaLogger() throws Exception {
		AppenderSkeleton collector = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				events.add(event.getLoggerName() + "|" + event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		org.apache.log4j.Logger.getRootLogger().addAppender(collector);
		org.apache.log4j.Logger.getLogger(DATA_AREA_LOGGERS).addAppender(collector);

		// 启动前多数据区组件只警告
		new Log4jMultiDataAreaBizLogAppenderImpl().writeLog(new BizLog("admin", "保存", "启动前"));
		assertTrue(logged("", "多账套业务日志组件尚未初始化"));
		assertFalse(logged(DATA_AREA_LOGGERS + ".dat", "启动前"));

		assertTrue(TestServer.start());
		BizLogAppenderChain chain = ObjectContainer.getInstance(BizLogAppenderChain.class);
		chain.writeLog(new BizLog("admin", "保存", "订单A"));
		// A BizLog is rendered as user|action|text, for example admin|保存|订单A.
		assertTrue(logged(DATA_AREA_LOGGERS + ".dat", "admin|保存|订单A"));
		assertTrue(logged("Log4jBizLogAppenderImpl", "admin|保存|订单A"));

		// 数据区初始化后有自己的Logger，停用后没有
		DataAreaListenerManager dataAreaListeners = ObjectContainer.getInstance(DataAreaListenerManager.class);
		// Firing the initialized event directly gives bizlog2 its own logger without any real data
		// area behind it.
		dataAreaListeners.fireDataAreaInitialized("bizlog2");
		DataAreaHelper.setCurrentDataArea("bizlog2");
		chain.writeLog(new BizLog("admin", "删除", "订单B"));
		assertTrue(logged(DATA_AREA_LOGGERS + ".bizlog2", "订单B"));
		assertFalse(logged(DATA_AREA_LOGGERS + ".dat", "订单B"));

		// Once bizlog2 is disabled, the multi-area appender fails. The chain logs that error and
		// still passes the entry to the plain log4j appender, so one failing appender does not
		// stop the others.
		dataAreaListeners.fireDataAreaDisabled("bizlog2");
		chain.writeLog(new BizLog("admin", "删除", "订单C"));
		assertFalse(logged(DATA_AREA_LOGGERS + ".bizlog2", "订单C"));
		assertTrue(logged("BizLogAppenderChainImpl", "业务日志输出错误"));
		assertTrue(logged("Log4jBizLogAppenderImpl", "订单C"));

		// 序列化后还原的Logger仍可输出
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(Logger.getLogger(BizLogTest.class));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			((Logger) in.readObject()).info("还原后");
		}
		assertTrue(logged("BizLogTest", "还原后"));
	}
}
