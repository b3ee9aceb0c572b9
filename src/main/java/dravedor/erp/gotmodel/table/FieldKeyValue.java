/*
 * Pairs a mapped property name with a value for an equality condition; both fields are final and
 * set only by the constructor.
 */
package dravedor.erp.gotmodel.table;

/**
 * 查询条件：字段(映射属性名)等于值，值为null时为is null
 */
public class FieldKeyValue {

	private final String key;
	private final Object value;

	public FieldKeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
