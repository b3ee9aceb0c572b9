/*
 * Plain serializable holder that pairs an HQL string with its named parameter values.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;
import java.util.Map;

/**
 * HQL语句及其命名参数
 */
public class QueryHqlObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public String hql;
	public Map<String, Object> params;
}
