/*
 * Enum entity that keeps its items in model order; the loader appends them from child elements.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 枚举实体。
 */
public class GOT_Enum extends GOT_Entity {
	/**
	 * displayLength and each item's value stay -1 when the file omits them.
	 */
	protected int displayLength;
	protected String displayStyle;
	protected List<GOT_EnumItem> enumItems = new ArrayList<GOT_EnumItem>();

	/**
	 * 枚举项
	 */
	public class GOT_EnumItem extends GOT_Inner {
		protected String label;
		protected int value;

		public String getLabel() {
			return StringUtils.isBlank(label) ? name : label;
		}

		public int getValue() {
			return value;
		}
	}

	public List<GOT_EnumItem> getEnumItems() {
		return enumItems;
	}

	public int getDisplayLength() {
		return displayLength;
	}

	public String getDisplayStyle() {
		return displayStyle == null ? "" : displayStyle;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Enum;
	}
}
