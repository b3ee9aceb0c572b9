/*
 * Rounding options mapped to java.math.RoundingMode. Empty carries no mode, so getRoundingMode
 * falls back to HALF_UP for it.
 */
package dravedor.erp.gotmodel.gotnode;

import java.math.RoundingMode;

/**
 * 小数舍入方式，Empty表示未设置(取继承值)。
 */
public enum GOT_Property_RoundOff {
	Empty(null), HalfUp(RoundingMode.HALF_UP), HalfDown(RoundingMode.HALF_DOWN), HalfEven(RoundingMode.HALF_EVEN),
	Up(RoundingMode.UP), Down(RoundingMode.DOWN), Ceiling(RoundingMode.CEILING), Floor(RoundingMode.FLOOR);

	private final RoundingMode roundingMode;

	GOT_Property_RoundOff(RoundingMode roundingMode) {
		this.roundingMode = roundingMode;
	}

	/** 对应的Java舍入方式，Empty按四舍五入 */
	public RoundingMode getRoundingMode() {
		return roundingMode == null ? RoundingMode.HALF_UP : roundingMode;
	}
}
