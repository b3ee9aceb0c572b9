/*
 * Logical operator that joins a condition to the one before it.
 */
package dravedor.erp.gotmodel.query;

/**
 * 条件项与前一项的连接方式
 */
public enum QueryWhereAndOr {
	And, Or
}
