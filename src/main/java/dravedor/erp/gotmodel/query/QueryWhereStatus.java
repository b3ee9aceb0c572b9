/*
 * Lists the three display states a query condition item can take.
 */
package dravedor.erp.gotmodel.query;

/**
 * 条件项状态：Open可修改，Lock只读显示，Hidden不显示
 */
public enum QueryWhereStatus {
	Open, Lock, Hidden
}
