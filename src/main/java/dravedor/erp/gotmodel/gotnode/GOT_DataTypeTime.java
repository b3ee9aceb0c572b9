/*
 * Time data type whose pattern and display style getters return an empty string when unset.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 时间数据类型。
 */
public class GOT_DataTypeTime extends GOT_DataType {
	protected String regular;
	protected String displayStyle;

	public String getRegular() {
		return regular == null ? "" : regular;
	}

	public String getDisplayStyle() {
		return displayStyle == null ? "" : displayStyle;
	}
}
