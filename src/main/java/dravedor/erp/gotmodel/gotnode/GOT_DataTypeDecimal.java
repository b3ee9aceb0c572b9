/*
 * Decimal data type whose getters replace unset tri-state and rounding values with fixed defaults.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 小数数据类型。
 */
public class GOT_DataTypeDecimal extends GOT_DataType {
	/**
	 * numOfDecimals and displayDecimals stay -1 when absent, because the loader sets int fields to
	 * -1.
	 */
	protected int numOfDecimals;
	/**
	 * The enum fields start as Empty from the loader; the getters turn Empty into HalfUp, True and
	 * False respectively.
	 */
	protected GOT_Property_RoundOff roundOff;
	protected String regular;
	protected GOT_Property_Boolean showZero;
	protected GOT_Property_Boolean thousandSeperator;
	protected int displayDecimals;
	protected String displayStyle;

	public int getNumOfDecimals() {
		return numOfDecimals;
	}

	/** 未设置时四舍五入 */
	public GOT_Property_RoundOff getRoundOff() {
		return roundOff == GOT_Property_RoundOff.Empty ? GOT_Property_RoundOff.HalfUp : roundOff;
	}

	public String getRegular() {
		return regular == null ? "" : regular;
	}

	/** 未设置时显示零 */
	public GOT_Property_Boolean getShowZero() {
		return showZero == GOT_Property_Boolean.Empty ? GOT_Property_Boolean.True : showZero;
	}

	/** 未设置时不显示千分位 */
	public GOT_Property_Boolean getThousandSeperator() {
		return thousandSeperator == GOT_Property_Boolean.Empty ? GOT_Property_Boolean.False : thousandSeperator;
	}

	public int getDisplayDecimals() {
		return displayDecimals;
	}

	public String getDisplayStyle() {
		return displayStyle == null ? "" : displayStyle;
	}
}
