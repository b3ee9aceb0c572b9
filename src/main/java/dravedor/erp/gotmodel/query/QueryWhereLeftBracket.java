/*
 * Counts the opening brackets in front of a query condition item, from none up to five; next()
 * steps up one and throws a WARN ERPException past five.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 条件项的左括号个数
 */
public enum QueryWhereLeftBracket {
	None, Bracket1, Bracket2, Bracket3, Bracket4, Bracket5;

	/** 再加一个括号 */
	public QueryWhereLeftBracket next() {
		if (this == Bracket5) {
			throw new ERPException(ERPExceptionType.WARN, "查询条件括号不能超过5层");
		}
		return values()[ordinal() + 1];
	}
}
