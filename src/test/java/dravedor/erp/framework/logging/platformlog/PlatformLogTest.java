/*
 * Runs against a local MySQL test schema. It prepares log tables in states the server must repair,
 * then starts with the "got" and "logging" profiles. It checks that server start, user login, web
 * request and client behaviour logs reach their tables, which are written by a background thread
 * and so polled. It then turns logging off in Config.xml and checks that the periodic cleanup
 * dropped an old monthly table and that later writes are ignored.
 */
package dravedor.erp.framework.logging.platformlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.test.TestServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.junit.Test;

public class PlatformLogTest {

	/**
	 * Opened at the start of the test method and used by every helper, so the helpers must not be
	 * called before that.
	 */
	private Connection connection;

	private void execute(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	private String value(String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			return resultSet.next() ? resultSet.getString(1) : null;
		}
	}

	private int count(String table, String where) throws SQLException {
		// The table name is wrapped in backticks and the where clause is inserted as given. value
		// returns a count string because COUNT(*) always yields one row.
		return Integer.parseInt(value(String.format("SELECT COUNT(*) FROM `%s` WHERE %s", table, where)));
	}

	/** 日志在后台线程写入，等到写入为止 */
	private int waitCount(String table, String where) throws Exception {
		// Polls up to 100 times, 100 ms apart, for about 10 seconds. It returns the final count
		// even when that is still 0, so the caller's assertEquals reports the miss.
		for (int i = 0; i < 100; i++) {
			// The SHOW TABLES check comes first so that COUNT does not fail on a table the
			// background writer has not created yet.
			if (value(String.format("SHOW TABLES LIKE '%s'", table)) != null && count(table, where) > 0) {
				break;
			}
			Thread.sleep(100);
		}
		return count(table, where);
	}

	@Test
	public void platformLogsLandInMariaDBAndOldMonthlyTablesAreDropped() throws Exception {
		connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
		// 固定表：不存在的新建，已有的补齐到表结构
		execute("DROP TABLE IF EXISTS Log_ServerStart");
		execute("DROP TABLE IF EXISTS Log_ClientException");
		execute("CREATE TABLE Log_ClientException (recId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, remark VARCHAR(10))");
		execute("DROP TABLE IF EXISTS Log_Web_200001");
		execute("DROP TABLE IF EXISTS Log_UserLogin");
		execute("CREATE TABLE Log_UserLogin (remark VARCHAR(10))"); // 缺少自增主键列recId
		execute("INSERT INTO Log_UserLogin VALUES ('old')");

		// The default zone is set before start-up. The assertion below expects the stored start-up
		// duration to equal the HH:mm:ss form of the elapsed time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // 启动时长按时长保存，与时区无关
		assertTrue(TestServer.start("got", "logging"));
		String startId = ERPServer.getStartId();
		assertEquals(1, waitCount("Log_ServerStart", String.format("serverStartId='%s'", startId)));
		assertEquals(DurationFormatUtils.formatDuration(ERPServer.getStartupDurationTime(), "HH:mm:ss"),
				value(String.format("SELECT startupDurationTime FROM Log_ServerStart WHERE serverStartId='%s'", startId)));
		assertEquals("varchar(1000)", value("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='test' "
				+ "AND TABLE_NAME='Log_ClientException' AND COLUMN_NAME='remark'"));
		assertEquals("longtext", value("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='test' "
				+ "AND TABLE_NAME='Log_ClientException' AND COLUMN_NAME='stackInfo'"));

		// 用户登录：会话注册时发布UserSessionCreatedEvent
		UserSession userSession = new UserSession(SessionType.User, "logging-user");
		// Registering the session publishes the creation event, which writes a row with the area
		// dat and the user id.
		DataAreaHelper.getInstance(UserSessionManager.class).registerNewSession(userSession);
		assertEquals(1, waitCount("Log_UserLogin", String.format("clientSessionId='%s' AND dataArea='dat' AND userId='logging-user'",
				userSession.getUserSessionId())));

		// Web日志写入当月表
		Date now = new Date();
		// The current month's table is named from yyyyMM of the current date, for example Log_Web_
		// followed by six digits.
		String monthTable = "Log_Web_" + new SimpleDateFormat("yyyyMM").format(now);
		// The count helper itself is passed as the handled method, so the expected signature is
		// count(java.lang.String,java.lang.String).
		Method method = PlatformLogTest.class.getDeclaredMethod("count", String.class, String.class);
		PlatformLog.logWeb(startId, "on-" + startId, "dat", "/web/test", "logging-user", "", userSession.getUserSessionId(), now, 20,
				method, "");
		assertEquals(1, waitCount(monthTable, String.format("requestUUID='on-%s' AND duration=20 AND "
				+ "methodSignature='count(java.lang.String,java.lang.String)' AND userName='logging-user'", startId)));

		// 客户端行为：数据源字段以表字段名给出(表字段Amount，数据源字段AmountDs)
		PlatformLog.logClientBehavior(startId, "logging-user", "", userSession.getUserSessionId(), now, "op", "", "GotOrderForm", "Order", "Amount", "", "");
		assertEquals(1, waitCount(monthTable.replace("Log_Web", "Log_ClientBehavior"), String.format("clientSessionId='%s' AND "
				+ "tableFieldId='GotOrder.Amount'", userSession.getUserSessionId())));

		// 过期的月表由启动一分钟后的清理删除；关闭开关后一分钟内读到新配置
		execute("CREATE TABLE Log_Web_200001 (recId BIGINT)");
		File configFile = new File(TestServer.getContainerDir(), "WEB-INF/config/Config.xml");
		String enabled = "<property name=\"dravedor.framework.logging.enable\">true</property>";
		String config = FileUtils.readFileToString(configFile, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(configFile, config.replace(enabled, enabled.replace("true", "false")), StandardCharsets.UTF_8);
		for (int i = 0; i < 900 && PlatformLog.isEnablePlatform(); i++) {
			Thread.sleep(100);
		}
		assertFalse(PlatformLog.isEnablePlatform());
		// The old table is gone while the current month's table stays.
		assertEquals(null, value("SHOW TABLES LIKE 'Log_Web_200001'"));
		assertEquals(monthTable, value(String.format("SHOW TABLES LIKE '%s'", monthTable)));

		// With logging off, this write is dropped. After one second no row with the off- request
		// id exists.
		PlatformLog.logWeb(startId, "off-" + startId, "dat", "/web/test", "logging-user", "", "", new Date(), 20, method, "");
		Thread.sleep(1000);
		assertEquals(0, count(monthTable, String.format("requestUUID='off-%s'", startId)));
		connection.close();
	}
}
