/*
 * Table kind; the loader sets Empty when the attribute is absent.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表类型，Empty表示未设置。
 */
public enum GOT_Property_TableType {
	Empty, Main, Transaction, Parameter
}
