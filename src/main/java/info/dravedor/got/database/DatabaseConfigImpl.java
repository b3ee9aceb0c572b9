/*
 * Supplies the fixed options that createTable appends: the InnoDB engine with the utf8mb4 default
 * charset.
 */
package info.dravedor.got.database;

/**
 * 建表设置
 */
public class DatabaseConfigImpl {

	/** CREATE TABLE的表选项 */
	public String getTableOptions() {
		return "ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
	}
}
