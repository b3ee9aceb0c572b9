/*
 * Join condition between a field of this table and a field of the parent table.
 */
package dravedor.erp.gotmodel.query;

/**
 * 关联项：本表字段 = 父表字段
 */
public class QueryRelationItem extends QueryField {
	private static final long serialVersionUID = 1L;

	public String relatedTableId;
	public String relatedFieldName;

	/** 核对本表和父表的字段 */
	@Override
	public void init() {
		super.init();
		resolveDataType(relatedTableId, relatedFieldName);
	}

	public QueryRelationItem copy() {
		QueryRelationItem item = new QueryRelationItem();
		copyTo(item);
		item.relatedTableId = relatedTableId;
		item.relatedFieldName = relatedFieldName;
		return item;
	}
}
