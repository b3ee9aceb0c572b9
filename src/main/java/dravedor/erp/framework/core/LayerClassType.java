/*
 * Fixed set of the kinds a layer class can be.
 */
package dravedor.erp.framework.core;

/**
 * 层类的类型，与GOT实体类型(EntityType)同名
 */
public enum LayerClassType {
	Class, DataType, Table, Form, Report
}
