/*
 * Query table state, where Open allows user changes and Lock prevents them.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询表状态：Open可由用户修改，Lock锁定
 */
public enum QueryTableStatus {
	Open, Lock
}
