/*
 * Checks JDBC URLs and live connections for MySQL or MariaDB before a Database is built. The
 * Database constructor is package-private, so code outside the package obtains one through
 * createDatabase.
 */
package info.dravedor.got.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 创建Database，支持MariaDB/MySQL
 */
public final class DatabaseFactory {

	private DatabaseFactory() {
	}

	/** 由JDBC URL得到驱动类 */
	public static String getDriverClass(String url) {
		// A null URL or any other prefix, such as jdbc:postgresql:, falls through to the
		// exception.
		if (url != null && url.startsWith("jdbc:mysql:")) {
			return "com.mysql.cj.jdbc.Driver";
		}
		if (url != null && url.startsWith("jdbc:mariadb:")) {
			return "org.mariadb.jdbc.Driver";
		}
		throw new IllegalArgumentException(String.format("不支持的数据库：%s", url));
	}

	public static Database createDatabase(DataSource dataSource, DatabaseConfigImpl config) {
		// Opens one connection only to read the product name, then closes it. SQL failures become
		// IllegalStateException; an unsupported product escapes the catch as
		// IllegalArgumentException.
		try (Connection connection = dataSource.getConnection()) {
			String product = connection.getMetaData().getDatabaseProductName();
			if (!"MySQL".equalsIgnoreCase(product) && !"MariaDB".equalsIgnoreCase(product)) {
				throw new IllegalArgumentException(String.format("不支持的数据库：%s", product));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("连接数据库错误", e);
		}
		return new Database(dataSource, config);
	}
}
