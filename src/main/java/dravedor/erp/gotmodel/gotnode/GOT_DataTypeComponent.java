/*
 * Dimension data type made of ordered items, each referring to a string data type. The loader adds
 * items from child elements, and each item resolves its reference through GOTManager on demand.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 维度(组件)数据类型，由若干维度项组成，每项引用一个字符串DataType。
 */
public class GOT_DataTypeComponent extends GOT_DataType {
	protected List<DataTypeArrayItem> arrayItems = new ArrayList<DataTypeArrayItem>();

	/**
	 * 维度项
	 */
	public class DataTypeArrayItem extends GOT_Inner {
		protected String refDataType_refid;
		protected String label;

		/**
		 * Null when the reference is blank, unknown, or points to a type that is not a string
		 * type.
		 */
		public GOT_DataTypeString getRefDataType() {
			if (StringUtils.isBlank(refDataType_refid)) {
				return null;
			}
			GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(refDataType_refid);
			return entity instanceof GOT_DataTypeString ? (GOT_DataTypeString) entity : null;
		}

		/** 优先本级，其次引用DataType的标签，否则名称 */
		public String getLabel() {
			if (StringUtils.isNotBlank(label)) {
				return label;
			}
			GOT_DataTypeString refDataType = getRefDataType();
			return refDataType != null ? refDataType.getLabel() : name;
		}
	}

	public List<DataTypeArrayItem> getArrayItems() {
		return arrayItems;
	}

	/**
	 * 引用给定DataType(或其派生DataType)的维度项，没有返回null
	 */
	public DataTypeArrayItem getArrayItemByRefDataType(GOT_DataType dataType) {
		// Returns the first item in model order whose referenced type is the given type or derives
		// from it.
		for (DataTypeArrayItem item : arrayItems) {
			GOT_DataTypeString refDataType = item.getRefDataType();
			if (refDataType != null && refDataType.isSameOrDerivedFrom(dataType)) {
				return item;
			}
		}
		return null;
	}
}
