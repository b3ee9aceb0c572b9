/*
 * Enum data type that finds its enum entity by id through GOTManager and turns the entity's items
 * into label and value maps.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 枚举数据类型，引用一个枚举实体。
 */
public class GOT_DataTypeEnum extends GOT_DataType {
	protected String enum_refid;
	protected String displayStyle;

	/**
	 * Throws a WARN-level error when the id is null, unknown or names a non-enum entity, so
	 * callers never receive null.
	 */
	public GOT_Enum getEnumEntity() {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(enum_refid);
		if (!(entity instanceof GOT_Enum)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("枚举DataType【%s】引用的枚举【id=%s】不存在", name, enum_refid));
		}
		return (GOT_Enum) entity;
	}

	/** 枚举项的label、value列表 */
	public List<Map<String, String>> getDataProvider() {
		// For example, an item with label Open and value 1 becomes {label=Open, value=1}; the maps
		// follow the enum's item order.
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (GOT_Enum.GOT_EnumItem enumItem : getEnumEntity().getEnumItems()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("label", enumItem.getLabel());
			map.put("value", Integer.toString(enumItem.getValue()));
			result.add(map);
		}
		return result;
	}

	/** 优先本级，其次引用的枚举 */
	public String getDisplayStyle() {
		// An empty own style falls back to the enum's style, which is itself an empty string when
		// unset.
		return displayStyle != null && !displayStyle.isEmpty() ? displayStyle : getEnumEntity().getDisplayStyle();
	}
}
