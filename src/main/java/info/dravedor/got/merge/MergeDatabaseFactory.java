/*
 * Brings an existing database table in line with a Table definition. It adds columns the table
 * lacks and retypes columns whose type differs, leaving extra columns in place. The class is a
 * stateless singleton.
 */
package info.dravedor.got.merge;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;

import java.util.Map;

/**
 * 把数据库中已有的表同步到表结构：补上缺少的列，修改类型不同的列(多出的列保留)
 */
public final class MergeDatabaseFactory {

	private static final MergeDatabaseFactory instance = new MergeDatabaseFactory();

	private MergeDatabaseFactory() {
	}

	public static MergeDatabaseFactory getInstance() {
		return instance;
	}

	public void syncDatabaseTable(Table table, Database database) {
		Map<String, String> columns = database.readerColumns(table.getTableName());
		for (Table.Field field : table.getFields()) {
			// The field name is lower-cased, so a lookup only matches when readerColumns returns
			// lower-case keys.
			String columnType = columns.get(field.getName().toLowerCase());
			if (columnType == null) {
				// A missing auto-increment field is added together with a primary key on it, in
				// one ALTER statement.
				database.execute(String.format("ALTER TABLE `%s` ADD COLUMN %s%s", table.getTableName(), database.columnDefinition(field),
						field.isAutoIncrement() ? String.format(", ADD PRIMARY KEY (`%s`)", field.getName()) : ""));
			} else if (!field.isAutoIncrement() && !sameType(field.getSqlType(), columnType)) {
				// Existing auto-increment columns are never modified, even when their types
				// differ.
				database.execute(String.format("ALTER TABLE `%s` MODIFY COLUMN %s", table.getTableName(),
						database.columnDefinition(field)));
			}
		}
	}

	/** 比较列类型，未指定长度的类型忽略数据库显示的长度，如int与int(11) */
	private static boolean sameType(String sqlType, String columnType) {
		// "int" against "int(11)" compares "int" with "int" and matches. "varchar(50)" against
		// "varchar(100)" keeps both lengths, differs, and triggers MODIFY.
		if (!sqlType.contains("(") && columnType.contains("(")) {
			columnType = columnType.substring(0, columnType.indexOf('('));
		}
		return sqlType.equalsIgnoreCase(columnType.trim());
	}
}
