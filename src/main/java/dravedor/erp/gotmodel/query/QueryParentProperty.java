/*
 * Serializable snapshot of a parent table's id, name and alias.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 关联表记录的父表标识(表id、表名、别名)
 */
public class QueryParentProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String tableName;
	public String aliasName;

	/**
	 * Values are copied at construction, so later changes to the parent table are not reflected.
	 */
	public QueryParentProperty(QueryTable parent) {
		this.tableId = parent.tableId;
		this.tableName = parent.tableName;
		this.aliasName = parent.aliasName;
	}
}
