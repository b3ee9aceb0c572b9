/*
 * Static lookups into the GOT model. They map a layered class to its entity id through
 * LayeredGOTEntityManager and GOTManager, fetch the table entity for a record class, and build
 * display labels for table fields. Missing data gives null or the raw field name, except in
 * getTableEntity, which throws.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * GOT模型常用查找
 */
public class GOTHelper {

	/**
	 * 分层实体类(表、DataType、Class、Form)对应的实体id，没有对应实体返回null
	 */
	public static String getEntityId(Class<?> entityClass) {
		LayeredGOTEntityManager manager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		EntityType entityType = manager.getEntityType(entityClass);
		String entityName = manager.getEntityName(entityClass);
		// Both type and name are needed for the lookup; a class outside a layers package, or in a
		// kind segment with no mapped type, returns null here.
		if (entityType == null || entityName == null) {
			return null;
		}
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
		return entity == null ? null : entity.getId();
	}

	/**
	 * 表记录类对应的表实体
	 */
	public static GOT_Table getTableEntity(Class<?> tableClass) {
		// A class without an entity passes a null id to getTable, and the null result then throws
		// with the class name.
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(getEntityId(tableClass));
		if (table == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体", tableClass.getName()));
		}
		return table;
	}

	/**
	 * 表字段标签，维度项字段(字段.维度项)为"字段标签.维度项标签"；表或字段不存在时返回字段名称
	 */
	public static String getTableFieldLabel(String tableName, String fieldName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (table == null) {
			return fieldName;
		}
		// A dot splits "field.item": for "Dim.Dept" the field "Dim" is looked up, and if it is a
		// component field with an item "Dept", the label becomes field label + "." + item label.
		int index = fieldName.indexOf('.');
		GOT_Table.TableField tableField = table.getTableFieldByName(index < 0 ? fieldName : fieldName.substring(0, index));
		if (tableField == null) {
			return fieldName;
		}
		if (index < 0) {
			return tableField.getLabel();
		}
		if (tableField instanceof GOT_Table.TableFieldComponent) {
			GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_Table.TableFieldComponent) tableField)
					.getDataTypeArrayItem(fieldName.substring(index + 1));
			if (arrayItem != null) {
				return tableField.getLabel() + "." + arrayItem.getLabel();
			}
		}
		// A dotted name whose field is not a component field, or has no such item, falls back to
		// the raw name.
		return fieldName;
	}
}
