/*
 * Order-by column with a descending flag; copy duplicates the base field data and the flag.
 */
package dravedor.erp.gotmodel.query;

/**
 * 排序项
 */
public class QueryOrderByItem extends QueryField {
	private static final long serialVersionUID = 1L;

	/** 是否降序 */
	public boolean descending;

	public QueryOrderByItem copy() {
		QueryOrderByItem item = new QueryOrderByItem();
		copyTo(item);
		item.descending = descending;
		return item;
	}
}
