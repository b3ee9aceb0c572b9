/*
 * Integer data type with two tri-state display options that default to showing zero and to no
 * thousand separator.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 整数数据类型。
 */
public class GOT_DataTypeLong extends GOT_DataType {
	protected GOT_Property_Boolean showZero;
	protected GOT_Property_Boolean thousandSeperator;

	/** 未设置时显示零 */
	public GOT_Property_Boolean getShowZero() {
		return showZero == GOT_Property_Boolean.Empty ? GOT_Property_Boolean.True : showZero;
	}

	/** 未设置时不显示千分位 */
	public GOT_Property_Boolean getThousandSeperator() {
		return thousandSeperator == GOT_Property_Boolean.Empty ? GOT_Property_Boolean.False : thousandSeperator;
	}
}
