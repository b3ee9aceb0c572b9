/*
 * Whitespace trimming mode; the loader sets Empty when the attribute is absent.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 字符串去空格方式，Empty表示未设置。
 */
public enum GOT_Property_Trim {
	Empty, None, Left, Right, Both
}
