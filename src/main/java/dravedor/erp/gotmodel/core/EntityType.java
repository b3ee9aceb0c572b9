/*
 * Lists the kinds of GOT entity, used to classify entity classes and look entities up by type.
 */
package dravedor.erp.gotmodel.core;

/**
 * GOT实体类型，名称与LayerClassType对应。
 */
public enum EntityType {
	Table, DataType, Enum, Class, Form, Report, MenuItem
}
