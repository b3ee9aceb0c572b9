/*
 * Models a form as named data sources, each pointing at a table and its fields, plus a design tree
 * of nested items. Lookups by name scan the lists in order and return the first match or null.
 * Data source fields resolve their table through GOTManager on every call. The title falls back to
 * the entity label, and a missing design is replaced by an empty one.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 界面实体：数据源(引用表及其字段)和界面设计(界面项树)。
 */
public class GOT_Form extends GOT_Entity {
	protected String formTitle;
	protected List<FormDataSource> formDataSources = new ArrayList<FormDataSource>();
	protected FormDesign formDesign;

	/**
	 * 界面数据源
	 */
	public class FormDataSource extends GOT_Inner {
		protected String table_refid;
		protected List<FormDataSourceField> dataSourceFields = new ArrayList<FormDataSourceField>();

		/**
		 * 数据源字段
		 */
		public class FormDataSourceField extends GOT_Inner {
			protected String field_refid;
			protected String label;

			public GOT_Table.TableField getRefTableField() {
				GOT_Table table = getRefTable();
				// If the data source's table id does not resolve, this returns null rather than
				// throwing.
				return table == null ? null : table.getTableField(field_refid);
			}

			/** 优先本级，其次引用字段的标签 */
			public String getLabel() {
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				GOT_Table.TableField tableField = getRefTableField();
				// Fallback order is: the field's own label if not blank, then the referenced table
				// field's label, then the field's name. So a blank label on a field whose table is
				// missing gives the name.
				return tableField != null ? tableField.getLabel() : name;
			}
		}

		public GOT_Table getRefTable() {
			return ObjectContainer.getInstance(GOTManager.class).getTable(table_refid);
		}

		public FormDataSourceField getDataSourceFieldByName(String fieldName) {
			for (FormDataSourceField field : dataSourceFields) {
				if (field.getName().equals(fieldName)) {
					return field;
				}
			}
			return null;
		}

		public FormDataSourceField getDataSourceFieldByTableFieldId(String tableFieldId) {
			for (FormDataSourceField field : dataSourceFields) {
				// The comparison is called on tableFieldId, so the argument must not be null; a
				// field with no field_refid never matches.
				if (tableFieldId.equals(field.field_refid)) {
					return field;
				}
			}
			return null;
		}
	}

	/**
	 * 界面设计，界面项可逐级嵌套
	 */
	public class FormDesign extends GOT_Inner {
		protected List<FormItem> formItems = new ArrayList<FormItem>();

		public abstract class FormItem extends GOT_Inner {
			protected List<FormItem> formItems = new ArrayList<FormItem>();

			/** 没有标题的界面项(分组)以名称为标题 */
			public String getLabel() {
				// Editors and buttons override this with their own label, which may be null and
				// has no fallback to the name.
				return name;
			}
		}

		/** 分组容器 */
		public class FormItem_Group extends FormItem {
		}

		/** 编辑项 */
		public class FormItem_Editor extends FormItem {
			protected String label;

			public String getLabel() {
				return label;
			}
		}

		public abstract class FormItem_ButtonBase extends FormItem {
			protected String label;

			public String getLabel() {
				return label;
			}
		}

		public class FormItem_Button extends FormItem_ButtonBase {
		}

		/** 按名称逐级查找界面项 */
		public FormItem getFormItemByName(String itemName) {
			return findFormItem(formItems, itemName);
		}

		/**
		 * The search is depth-first, and each item is checked before its children. So if top-level
		 * items A and B each hold a child X, the X under A is returned.
		 */
		private FormItem findFormItem(List<FormItem> items, String itemName) {
			for (FormItem item : items) {
				if (item.getName().equals(itemName)) {
					return item;
				}
				FormItem found = findFormItem(item.formItems, itemName);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
	}

	public String getFormTitle() {
		return StringUtils.isBlank(formTitle) ? getLabel() : formTitle;
	}

	public FormDataSource getFormDataSourceByName(String dataSourceName) {
		for (FormDataSource dataSource : formDataSources) {
			if (dataSource.getName().equals(dataSourceName)) {
				return dataSource;
			}
		}
		return null;
	}

	/** 未定义设计时返回空设计 */
	public FormDesign getFormDesign() {
		// The empty design is stored, so later calls return the same object and keep any items
		// added to it.
		if (formDesign == null) {
			formDesign = new FormDesign();
		}
		return formDesign;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Form;
	}
}
