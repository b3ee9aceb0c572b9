/*
 * Maps a dotted table field path to its database column name.
 */
package dravedor.erp.gotmodel.table;

/**
 * 数据库命名帮助类
 */
public class DatabaseHelper {

	/**
	 * 表字段名对应的数据库字段(映射属性)名：目录.目录.字段 => 目录_目录$字段，其余不变
	 */
	public static String getFieldName(String fieldName) {
		if (fieldName == null || !fieldName.contains(".")) {
			return fieldName;
		}
		// Only the last dot becomes $: "a.b.c" gives "a_b" + "$" + "c" = "a_b$c".
		return fieldName.substring(0, fieldName.lastIndexOf(".")).replace(".", "_") + "$"
				+ fieldName.substring(fieldName.lastIndexOf(".") + 1);
	}
}
