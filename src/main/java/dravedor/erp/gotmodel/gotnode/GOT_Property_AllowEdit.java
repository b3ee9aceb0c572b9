/*
 * Edit permission setting whose first constant, Empty, is what the loader assigns when the
 * attribute is absent.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 是否允许编辑，Empty表示未设置。
 */
public enum GOT_Property_AllowEdit {
	Empty, Yes, No
}
