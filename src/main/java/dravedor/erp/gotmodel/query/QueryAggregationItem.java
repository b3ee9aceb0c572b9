/*
 * Aggregation column whose copy duplicates the base field data plus its own alias and aggregation
 * type.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚合项
 */
public class QueryAggregationItem extends QueryField {
	private static final long serialVersionUID = 1L;

	/** 输出别名 */
	public String aliasName;
	public QueryAggregationType aggregationType;

	public QueryAggregationItem copy() {
		QueryAggregationItem item = new QueryAggregationItem();
		copyTo(item);
		item.aliasName = aliasName;
		item.aggregationType = aggregationType;
		return item;
	}
}
