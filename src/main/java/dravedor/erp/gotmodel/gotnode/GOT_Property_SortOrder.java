/*
 * Sort direction; the loader sets Empty when the attribute is absent.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 排序方向，Empty表示未设置。
 */
public enum GOT_Property_SortOrder {
	Empty, Asc, Desc
}
