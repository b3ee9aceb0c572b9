/*
 * Record create and modify tracking options; the loader sets Empty when the attribute is absent.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 记录创建、修改信息，Empty表示未设置。
 */
public enum GOT_Property_RecordCM {
	Empty, None, Created, Modified, CreatedModified
}
