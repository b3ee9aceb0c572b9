/*
 * Query condition with its operator, bracket settings, status, tag and value; copy duplicates all
 * of them together with the base field data.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询条件项：与前一项的连接方式、左右括号、状态和条件值。
 */
public class QueryWhereItem extends QueryField {
	private static final long serialVersionUID = 1L;

	public String tag;
	public QueryWhereStatus status;
	public QueryWhereAndOr andOr;
	public QueryWhereLeftBracket leftBracket;
	public QueryWhereRightBracket rightBracket;
	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Shallow copy: the value object is shared between the copies, not cloned.
	 */
	public QueryWhereItem copy() {
		QueryWhereItem item = new QueryWhereItem();
		copyTo(item);
		item.tag = tag;
		item.status = status;
		item.andOr = andOr;
		item.leftBracket = leftBracket;
		item.rightBracket = rightBracket;
		item.value = value;
		return item;
	}
}
