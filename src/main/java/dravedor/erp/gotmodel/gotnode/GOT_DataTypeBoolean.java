/*
 * Boolean data type whose display style getter turns an unset value into an empty string.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 布尔数据类型。
 */
public class GOT_DataTypeBoolean extends GOT_DataType {
	protected String displayStyle;

	public String getDisplayStyle() {
		return displayStyle == null ? "" : displayStyle;
	}
}
