/*
 * Aggregate functions available for a query column.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚合方式
 */
public enum QueryAggregationType {
	Sum, Avg, Max, Min, Count
}
