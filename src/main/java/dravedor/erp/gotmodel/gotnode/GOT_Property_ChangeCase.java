/*
 * Case conversion choice, where Empty marks an unset value, separate from None.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 字符串大小写转换，Empty表示未设置。
 */
public enum GOT_Property_ChangeCase {
	Empty, None, UpperCase, LowerCase
}
