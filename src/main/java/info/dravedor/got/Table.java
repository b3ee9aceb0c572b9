/*
 * Holds a table name and an ordered, mutable list of column definitions. MemoryDatadictionary
 * fills it, and Database turns it into a CREATE TABLE statement.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 表结构：表名和各字段的列定义
 */
public class Table {

	public static class Field {
		private final String name;

		private final String sqlType;

		/**
		 * Database makes such a field NOT NULL AUTO_INCREMENT and uses it as the primary key.
		 */
		private final boolean autoIncrement;

		public Field(String name, String sqlType, boolean autoIncrement) {
			this.name = name;
			this.sqlType = sqlType;
			this.autoIncrement = autoIncrement;
		}

		public String getName() {
			return name;
		}

		/** 列类型，如varchar(50)、decimal(32,6) */
		public String getSqlType() {
			return sqlType;
		}

		/** 自增主键 */
		public boolean isAutoIncrement() {
			return autoIncrement;
		}
	}

	private String tableName;

	/**
	 * getFields returns this list itself, so callers add columns by changing it. Its order is the
	 * column order in CREATE TABLE.
	 */
	private final List<Field> fields = new ArrayList<Field>();

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<Field> getFields() {
		return fields;
	}
}
