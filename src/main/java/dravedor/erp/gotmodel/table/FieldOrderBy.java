/*
 * Holds one sort key, a mapped property name plus a direction, for the DAO findList overloads.
 */
package dravedor.erp.gotmodel.table;

/**
 * 排序字段(映射属性名)及方向
 */
public class FieldOrderBy {

	private final String fieldName;
	private final boolean desc;

	/**
	 * Private, so instances come only from asc() and desc().
	 */
	private FieldOrderBy(String fieldName, boolean desc) {
		this.fieldName = fieldName;
		this.desc = desc;
	}

	public static FieldOrderBy asc(String fieldName) {
		return new FieldOrderBy(fieldName, false);
	}

	public static FieldOrderBy desc(String fieldName) {
		return new FieldOrderBy(fieldName, true);
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isDesc() {
		return desc;
	}
}
