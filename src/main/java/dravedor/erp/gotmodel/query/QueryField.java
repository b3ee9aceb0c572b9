/*
 * Describes a field used in a query and resolves its data type from the GOT model. init() checks
 * the table and the field and fills dataType, and it throws an ERPException when either cannot be
 * found. copy() and copyTo() let subclasses duplicate the shared part before adding their own
 * fields.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;

/**
 * 查询字段，也是条件、排序、分组、聚合等查询项的基类。
 */
public class QueryField implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	/** 字段名称，维度项为 字段.维度项 或 字段_维度项 */
	public String fieldName;
	/** init()按模型取得的字段类型 */
	public DravedorDataType dataType;

	/**
	 * 按GOT模型核对表和字段，取得字段类型
	 */
	public void init() {
		this.dataType = resolveDataType(tableId, fieldName);
	}

	static DravedorDataType resolveDataType(String tableId, String fieldName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
		if (table == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("查询表【%s】不存在", tableId));
		}
		// The record id and version names resolve to TypeLong in any letter case, without a search
		// of the table's fields.
		if ("RecId".equalsIgnoreCase(fieldName) || "RecVersion".equalsIgnoreCase(fieldName)) {
			return DravedorDataType.TypeLong;
		}
		// The capitalised name is tried first and then the name as given, so amount is looked up
		// as Amount, then as amount.
		GOT_Table.TableField tableField = table.getTableFieldByName(StringHelper.upperFirst(fieldName));
		if (tableField == null) {
			tableField = table.getTableFieldByName(fieldName);
		}
		if (tableField != null) {
			return tableField.getDravedorDataType();
		}
		// 维度项：字段.维度项 或 字段_维度项
		for (int i = 0; i < fieldName.length(); i++) {
			// Each '.' or '_' is tried from left to right. For Address_City, Address is taken as
			// the field and City as the item, and a matching component item is typed as string.
			char c = fieldName.charAt(i);
			if (c == '.' || c == '_') {
				GOT_Table.TableField field = table.getTableFieldByName(fieldName.substring(0, i));
				if (field instanceof GOT_Table.TableFieldComponent
						&& ((GOT_Table.TableFieldComponent) field).getDataTypeArrayItem(fieldName.substring(i + 1)) != null) {
					return DravedorDataType.TypeString;
				}
			}
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("查询表【%s】不存在字段【%s】", table.getName(), fieldName));
	}

	/**
	 * The copy is shallow.
	 */
	public QueryField copy() {
		QueryField field = new QueryField();
		copyTo(field);
		return field;
	}

	protected void copyTo(QueryField target) {
		target.tableId = this.tableId;
		target.fieldName = this.fieldName;
		target.dataType = this.dataType;
	}
}
