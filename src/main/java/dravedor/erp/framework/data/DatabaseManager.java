/*
 * At web application shutdown, deregisters the JDBC drivers loaded by this application's class
 * loader and stops the MySQL connection cleanup thread.
 */
package dravedor.erp.framework.data;

import com.mysql.cj.jdbc.AbandonedConnectionCleanupThread;

import dravedor.erp.framework.logging.Logger;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

/**
 * 数据库驱动的清理：Web应用停止时注销本应用装载的JDBC驱动并停止MySQL驱动的清理线程
 */
public class DatabaseManager {

	private static Logger log = Logger.getLogger(DatabaseManager.class);

	public static void contextDestroyed() {
		ClassLoader classLoader = DatabaseManager.class.getClassLoader();
		for (Driver driver : Collections.list(DriverManager.getDrivers())) {
			// Drivers loaded by other class loaders, such as the container's, stay registered. A
			// failed deregistration is logged and the loop continues.
			if (driver.getClass().getClassLoader() == classLoader) {
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
					log.warn(String.format("注销JDBC驱动%s错误", driver.getClass().getName()), e);
				}
			}
		}
		AbandonedConnectionCleanupThread.checkedShutdown();
	}
}
