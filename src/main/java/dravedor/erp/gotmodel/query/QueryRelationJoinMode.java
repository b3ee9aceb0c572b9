/*
 * Join type used between a related table and its parent.
 */
package dravedor.erp.gotmodel.query;

/**
 * 关联方式
 */
public enum QueryRelationJoinMode {
	InnerJoin, LeftJoin
}
