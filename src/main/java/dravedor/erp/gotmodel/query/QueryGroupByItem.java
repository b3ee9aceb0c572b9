/*
 * Group-by column whose copy duplicates the base field data and its alias.
 */
package dravedor.erp.gotmodel.query;

/**
 * 分组项
 */
public class QueryGroupByItem extends QueryField {
	private static final long serialVersionUID = 1L;

	/** 输出别名 */
	public String aliasName;

	public QueryGroupByItem copy() {
		QueryGroupByItem item = new QueryGroupByItem();
		copyTo(item);
		item.aliasName = aliasName;
		return item;
	}
}
