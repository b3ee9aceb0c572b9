/*
 * Having condition that adds an aggregation type, a comparison operator defaulting to "=" and a
 * value to the inherited table and field.
 */
package dravedor.erp.gotmodel.query;

/**
 * 分组过滤条件项：聚合(字段) 运算符 值
 */
public class QueryHavingItem extends QueryField {
	private static final long serialVersionUID = 1L;

	private QueryAggregationType aggregationType;
	/** 比较运算符：=、<>、>、>=、<、<= */
	public String operator = "=";
	private Object value;

	public QueryAggregationType getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(QueryAggregationType aggregationType) {
		this.aggregationType = aggregationType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Copies the inherited fields through copyTo, then its own; the value object is shared, not
	 * duplicated.
	 */
	public QueryHavingItem copy() {
		QueryHavingItem item = new QueryHavingItem();
		copyTo(item);
		item.aggregationType = aggregationType;
		item.operator = operator;
		item.value = value;
		return item;
	}
}
