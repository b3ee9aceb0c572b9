/*
 * Date data type whose pattern and display style getters return an empty string when unset.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 日期数据类型。
 */
public class GOT_DataTypeDate extends GOT_DataType {
	protected String regular;
	protected String displayStyle;

	public String getRegular() {
		return regular == null ? "" : regular;
	}

	public String getDisplayStyle() {
		return displayStyle == null ? "" : displayStyle;
	}
}
