/*
 * Source of enum values; the loader sets Empty when the attribute is absent.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 枚举值来源，Empty表示未设置。
 */
public enum GOT_Property_EnumSource {
	Empty, Enum, DataType
}
