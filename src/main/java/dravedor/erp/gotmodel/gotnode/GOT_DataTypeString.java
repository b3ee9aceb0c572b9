/*
 * String data type that may point by id at a master table, its key field and a filter field, all
 * resolved lazily through GOTManager. Size is inherited along the extends chain. getSubDataTypes
 * finds string types derived from this one plus dimension types whose items use it.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串数据类型，可关联主表(主表、主字段、过滤字段)。
 */
public class GOT_DataTypeString extends GOT_DataType {
	/**
	 * -1 means unset, since the loader sets int fields to -1.
	 */
	protected int stringSize;
	/** 关联主表id */
	protected String refTable_refid;
	/** 关联主表主字段id */
	protected String refField_refid;
	/** 关联主表过滤字段id */
	protected String refFilterField_refid;
	/** 关联时是否只取启用(SysActive)的记录 */
	protected boolean filterSysActive;
	protected DataTypeRelation dataTypeRelation;

	/**
	 * 关联关系定义
	 */
	public class DataTypeRelation extends GOT_Inner {
		/** 删除主表记录时是否校验引用 */
		protected boolean validateDelete;

		public boolean isValidateDelete() {
			return validateDelete;
		}
	}

	/** 优先本级，其次继承的字符串DataType */
	public int getStringSize() {
		// Recurses while the own size is unset and the parent is a string type. For example, own
		// -1 with a parent of 50 gives 50; with no string parent, -1 is returned.
		if (stringSize == -1 && getExtendsDataType() instanceof GOT_DataTypeString) {
			return ((GOT_DataTypeString) getExtendsDataType()).getStringSize();
		}
		return stringSize;
	}

	public boolean hasMainTable() {
		return getRefTable() != null;
	}

	public GOT_Table getRefTable() {
		if (StringUtils.isBlank(refTable_refid)) {
			return null;
		}
		return ObjectContainer.getInstance(GOTManager.class).getTable(refTable_refid);
	}

	/**
	 * Null when there is no master table or the field id is blank; getRefFilterField follows the
	 * same rule.
	 */
	public GOT_Table.TableField getRefField() {
		GOT_Table table = getRefTable();
		return table == null || StringUtils.isBlank(refField_refid) ? null : table.getTableField(refField_refid);
	}

	public GOT_Table.TableField getRefFilterField() {
		GOT_Table table = getRefTable();
		return table == null || StringUtils.isBlank(refFilterField_refid) ? null : table.getTableField(refFilterField_refid);
	}

	public boolean getFilterSysActive() {
		return filterSysActive;
	}

	public DataTypeRelation getDataTypeRelation() {
		return dataTypeRelation;
	}

	/**
	 * 派生DataType：继承本DataType的字符串DataType(逐级)，以及维度项引用本DataType的维度DataType
	 */
	public List<GOT_DataType> getSubDataTypes() {
		List<GOT_DataType> result = new ArrayList<GOT_DataType>();
		// Scans every data type on each call: string types derived from this one at any depth,
		// excluding itself, and dimension types with an item referring to this type or a type
		// derived from it.
		for (GOT_DataType dataType : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class)) {
			if (dataType instanceof GOT_DataTypeString && dataType != this && dataType.isSameOrDerivedFrom(this)) {
				result.add(dataType);
			} else if (dataType instanceof GOT_DataTypeComponent
					&& ((GOT_DataTypeComponent) dataType).getArrayItemByRefDataType(this) != null) {
				result.add(dataType);
			}
		}
		return result;
	}
}
