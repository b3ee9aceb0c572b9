/*
 * Runs DDL and metadata queries against MySQL or MariaDB through a DataSource, taking a new
 * connection for each statement. query passes each result row to a callback that collects values.
 * Both query and execute wrap SQLException in IllegalStateException with the failing SQL.
 * createTable builds its statement from a Table's fields plus the configured table options. The
 * case-sensitivity flag is the only cached state, and it is read once under synchronization.
 */
package info.dravedor.got.database;

import info.dravedor.got.Table;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * MariaDB/MySQL数据库：读取表和列，建表、改表、删表
 */
public class Database {

	private final DataSource dataSource;

	private final DatabaseConfigImpl config;

	/**
	 * Stays null until isIdentifierCS first reads it; a boxed Boolean lets "not yet read" differ
	 * from false.
	 */
	private Boolean identifierCS;

	Database(DataSource dataSource, DatabaseConfigImpl config) {
		this.dataSource = dataSource;
		this.config = config;
	}

	/** 当前库中的表名 */
	public List<String> readerTableNames() {
		List<String> names = new ArrayList<String>();
		query("SHOW TABLES", resultSet -> names.add(resultSet.getString(1)));
		return names;
	}

	/** 表名是否区分大小写(lower_case_table_names=0)，该设置在数据库运行中不变，只读一次 */
	public synchronized boolean isIdentifierCS() {
		if (identifierCS == null) {
			List<Integer> values = new ArrayList<Integer>();
			query("SELECT @@lower_case_table_names", resultSet -> values.add(resultSet.getInt(1)));
			// 0 means table names are compared case-sensitively, while 1 or 2 make the comparison
			// ignore case. values.get(0) relies on the query returning exactly one row.
			identifierCS = values.get(0) == 0;
		}
		return identifierCS;
	}

	/** 表是否存在 */
	public boolean exitTable(String tableName) {
		boolean cs = isIdentifierCS();
		for (String name : readerTableNames()) {
			// For example, with lower_case_table_names=1 a stored name orders matches a requested
			// Orders.
			if (cs ? name.equals(tableName) : name.equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	/** 表的列：小写列名 -> 列类型 */
	public Map<String, String> readerColumns(String tableName) {
		Map<String, String> columns = new LinkedHashMap<String, String>();
		// Names and types are lowercased, so callers comparing against Table fields must lowercase
		// too. LinkedHashMap keeps the columns in the order the table lists them.
		query(String.format("SHOW COLUMNS FROM `%s`", tableName),
				resultSet -> columns.put(resultSet.getString("Field").toLowerCase(), resultSet.getString("Type").toLowerCase()));
		return columns;
	}

	public void createTable(Table table) {
		StringBuilder sql = new StringBuilder(String.format("CREATE TABLE `%s` (", table.getTableName()));
		String primaryKey = null;
		for (Table.Field field : table.getFields()) {
			sql.append(columnDefinition(field)).append(", ");
			// If several fields are auto-increment, the last one wins and becomes the
			// single-column primary key.
			if (field.isAutoIncrement()) {
				primaryKey = field.getName();
			}
		}
		if (primaryKey != null) {
			sql.append(String.format("PRIMARY KEY (`%s`)", primaryKey));
		} else {
			// With no primary key, the trailing ", " after the last column is cut. For example,
			// fields a int and b varchar(50) give CREATE TABLE `t` (`a` int NULL, `b` varchar(50)
			// NULL) followed by the table options.
			sql.setLength(sql.length() - 2);
		}
		sql.append(") ").append(config.getTableOptions());
		execute(sql.toString());
	}

	public void dropTable(String tableName) {
		execute(String.format("DROP TABLE `%s`", tableName));
	}

	/** 列定义，如 `userId` varchar(50) NULL */
	public String columnDefinition(Table.Field field) {
		// For example, an auto-increment recId of type bigint gives `recId` bigint NOT NULL
		// AUTO_INCREMENT.
		return String.format("`%s` %s %s", field.getName(), field.getSqlType(),
				field.isAutoIncrement() ? "NOT NULL AUTO_INCREMENT" : "NULL");
	}

	public void execute(String sql) {
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(String.format("执行SQL错误：%s", sql), e);
		}
	}

	public void close() throws IOException {
		// The DataSource is closed only when it implements Closeable.
		if (dataSource instanceof Closeable) {
			((Closeable) dataSource).close();
		}
	}

	/**
	 * Works like a Consumer but may throw SQLException, which query then wraps.
	 */
	private interface RowReader {
		void read(ResultSet resultSet) throws SQLException;
	}

	/**
	 * The resources close once all rows are read, so readers must copy values out rather than keep
	 * the ResultSet.
	 */
	private void query(String sql, RowReader reader) {
		try (Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				reader.read(resultSet);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(String.format("执行SQL错误：%s", sql), e);
		}
	}
}
