/*
 * Base of the data type entities. Its parent type is resolved by looking up extends_refid in the
 * shared GOTManager on every call, never cached.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 数据类型实体基类，表字段通过extends_refid继承其属性。
 */
public abstract class GOT_DataType extends GOT_Entity {
	/** 继承的上级DataType id */
	protected String extends_refid;
	/**
	 * Left at -1 by the loader when the model file omits it.
	 */
	protected int displayLength;

	public int getDisplayLength() {
		return displayLength;
	}

	/** 继承的上级DataType，未继承时返回null */
	public GOT_DataType getExtendsDataType() {
		if (StringUtils.isBlank(extends_refid)) {
			return null;
		}
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
		return entity instanceof GOT_DataType ? (GOT_DataType) entity : null;
	}

	/** 是否本DataType或继承自本DataType */
	boolean isSameOrDerivedFrom(GOT_DataType dataType) {
		// Walks the extends chain comparing ids, so a type matches itself and every ancestor. The
		// chain must be free of cycles for the loop to end.
		for (GOT_DataType current = this; current != null; current = current.getExtendsDataType()) {
			if (current.getId().equals(dataType.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 所有表中继承本DataType的字段
	 */
	public List<GOT_Table.TableField> getRefTableFields() {
		// Matches only fields that name this type directly, not fields that extend a derived type.
		// Every table is scanned on each call.
		List<GOT_Table.TableField> result = new ArrayList<GOT_Table.TableField>();
		for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			for (GOT_Table.TableField tableField : table.getTableFields()) {
				if (this.id.equals(tableField.getExtendsEntityId())) {
					result.add(tableField);
				}
			}
		}
		return result;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.DataType;
	}
}
