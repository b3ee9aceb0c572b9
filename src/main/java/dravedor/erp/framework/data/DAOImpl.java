/*
 * Implements DAO by turning each call into a Hibernate HQL or native SQL query on the
 * StatelessSession of the DravedorSession opened for the current thread. Every query method goes
 * through hql() or sql(), which take the query from the current DravedorSession and hand it to
 * bind() for parameters and paging. Each method then lists it, takes its unique result or executes
 * it as an update. find() builds HQL from field/value pairs and sort fields, and count() rewrites
 * HQL into a count query. Record insert, update, delete and id lookup call the StatelessSession
 * directly, using the entity name known to the current data area. Any call made while no
 * DravedorSession is open fails in current().
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.FieldKeyValue;
import dravedor.erp.gotmodel.table.FieldOrderBy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.StatelessSession;
import org.hibernate.transform.Transformers;

/**
 * DAO的实现：每个数据区一个实例，在当前线程的DravedorSession(StatelessSession)上执行
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DAOImpl implements DAO {

	// Matches a leading select clause up to the first following from. Group 1 is the optional
	// distinct and group 2 the select list, matched reluctantly so that it stops at the earliest
	// from. Example: 'select distinct t.code from Item t' gives group 1 'distinct ' and group 2
	// 't.code'.
	private static final Pattern SELECT_FROM = Pattern.compile("^\\s*select\\s+(distinct\\s+)?(.+?)\\s+from\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// Matches an order by that has no closing parenthesis after it, up to the end of the text. An
	// order by inside a subquery that is followed by ')' is therefore left alone, and only the
	// outer one is stripped before counting.
	private static final Pattern ORDER_BY = Pattern.compile("\\sorder\\s+by\\s[^)]*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Only returned by getMaxListSize; none of the queries in this class apply it to their
	// results.
	private final int maxListSize;

	// Reads dravedor.framework.query.max_list_size from the general-configuration section, trimmed
	// first, so ' 500 ' gives 500. A missing section or property gives 10000, while a non-numeric
	// value makes Integer.parseInt throw and construction fail.
	public DAOImpl() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("general-configuration");
		String value = section == null ? null : section.getProperty("dravedor.framework.query.max_list_size");
		maxListSize = value == null ? 10000 : Integer.parseInt(value.trim());
	}

	// Every query path starts here. Calling a DAO method while the thread has no open
	// DravedorSession throws an ERPException of type WARN naming DravedorSessionTemplate, rather
	// than failing later with a null session.
	private DravedorSession current() {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "当前线程没有打开的DravedorSession，数据访问须在DravedorSessionTemplate中执行");
		}
		return dravedorSession;
	}

	// Used by the record insert, update, delete and id lookup methods, which bypass the query
	// helpers.
	private StatelessSession session() {
		return current().getStatelessSession(DravedorSession.SESSION_KEY);
	}

	// Hibernate is given entity names, not classes. The name comes from the
	// DravedorHibernateSessionFactory that DataAreaObjectContainer returns for the current data
	// area.
	private String entityName(Class<?> recordClass) {
		return DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).getEntityName(recordClass);
	}

	// Common path for all HQL. It obtains the query, binds parameters and paging, and for
	// forUpdate sets LockMode.UPGRADE, so that the selected rows are read with a database row
	// lock.
	private Query hql(String hql, Object params, int startIndex, int pageSize, boolean forUpdate) {
		Query query = current().getQuery(hql);
		bind(query, params, startIndex, pageSize);
		if (forUpdate) {
			query.setLockOptions(new LockOptions(LockMode.UPGRADE));
		}
		return query;
	}

	// Same as hql() for native SQL, but with no lock option. Callers attach addEntity or a result
	// transformer to the returned query before running it.
	private SQLQuery sql(String sql, Object params, int startIndex, int pageSize) {
		SQLQuery query = current().getSQLQuery(sql);
		bind(query, params, startIndex, pageSize);
		return query;
	}

	/** 位置参数(Object[])或命名参数(Map，值为集合或数组时按列表绑定)，pageSize大于0时分页 */
	private static void bind(Query query, Object params, int startIndex, int pageSize) {
		// Array values bind to positions 0, 1, 2 and so on, in order; a params value that is
		// neither an array nor a Map, null included, binds nothing. Example: new Object[]{"A", 5}
		// binds "A" at position 0 and 5 at position 1.
		if (params instanceof Object[]) {
			Object[] values = (Object[]) params;
			for (int i = 0; i < values.length; i++) {
				query.setParameter(i, values[i]);
			}
		} else if (params instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) params).entrySet()) {
				// Collections and arrays go through setParameterList, so a named 'in (:ids)'
				// expands to one placeholder per element. This is tested before the scalar case,
				// which would bind the whole list as a single value.
				if (entry.getValue() instanceof Collection) {
					query.setParameterList(entry.getKey(), (Collection) entry.getValue());
				} else if (entry.getValue() instanceof Object[]) {
					query.setParameterList(entry.getKey(), (Object[]) entry.getValue());
				} else {
					query.setParameter(entry.getKey(), entry.getValue());
				}
			}
		}
		// Paging applies only when pageSize is positive, and a negative startIndex is clamped to
		// 0. Example: startIndex 20 with pageSize 10 returns rows 21 to 30, while pageSize 0
		// returns every row and ignores startIndex.
		if (pageSize > 0) {
			query.setFirstResult(Math.max(startIndex, 0));
			query.setMaxResults(pageSize);
		}
	}

	// Returns null for an empty list, so to callers no row looks the same as a row whose single
	// value is null.
	private static Object first(List<?> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/** HQL结果的行数：from或select开头的查询改为count查询，带group by时按结果计数 */
	private int count(String hql, Object params) {
		// The trailing order by is removed before the rewrite, since it has no place in a count
		// query. The group by branch still runs the original hql.
		String countHql = ORDER_BY.matcher(hql).replaceFirst("");
		Matcher matcher = SELECT_FROM.matcher(countHql);
		// With group by, a count query would return one count per group. The full query is
		// therefore run instead, and its rows are counted in memory.
		if (countHql.toLowerCase().contains("group by")) {
			return hql(hql, params, 0, 0, false).list().size();
		} else if (matcher.find()) {
			countHql = (matcher.group(1) == null ? "select count(*) from " : "select count(distinct " + matcher.group(2) + ") from ")
					+ countHql.substring(matcher.end());
		} else {
			// A query that starts with from has no select list, so count(*) is simply put in
			// front: 'from Item t' becomes 'select count(*) from Item t'.
			countHql = "select count(*) " + countHql;
		}
		// The same parameters are bound again because the where clause is unchanged; the Number
		// result is narrowed to int.
		return ((Number) hql(countHql, params, 0, 0, false).uniqueResult()).intValue();
	}

	// Wraps one column/value pair as the single-element, unmodifiable key list that find()
	// expects.
	private static List<FieldKeyValue> keys(String column, Object value) {
		return Collections.singletonList(new FieldKeyValue(column, value));
	}

	/** 按字段值(null为is null)查询表记录，可排序、分页、加锁 */
	private Query find(Class<?> clz, List<FieldKeyValue> keys, List<FieldOrderBy> orderBys, int startIndex, int pageSize, boolean forUpdate) {
		// Field and sort names are written into the HQL text as given, and only the values are
		// bound. Example: keys code='A' and parent=null, sorted by seq desc, give 'from Item t
		// where t.code = :p0 and t.parent is null order by t.seq desc'.
		StringBuilder hql = new StringBuilder("from ").append(entityName(clz)).append(" t");
		Map<String, Object> params = new HashMap<String, Object>();
		// An empty key list produces no where clause, so every row of the entity is selected.
		for (int i = 0; i < keys.size(); i++) {
			FieldKeyValue key = keys.get(i);
			hql.append(i == 0 ? " where " : " and ").append("t.").append(key.getKey());
			// A null value becomes 'is null' because '= null' matches no row in SQL. Parameter
			// names follow the key index, so a null key leaves a gap in the numbering; named
			// binding does not mind this.
			if (key.getValue() == null) {
				hql.append(" is null");
			} else {
				hql.append(" = :p").append(i);
				params.put("p" + i, key.getValue());
			}
		}
		// A null orderBys means the query has no ordering; each FieldOrderBy adds its field as asc
		// or desc, in list order.
		if (orderBys != null) {
			for (int i = 0; i < orderBys.size(); i++) {
				hql.append(i == 0 ? " order by " : ", ").append("t.").append(orderBys.get(i).getFieldName())
						.append(orderBys.get(i).isDesc() ? " desc" : " asc");
			}
		}
		return hql(hql.toString(), params, startIndex, pageSize, forUpdate);
	}

	@Override
	public int getMaxListSize() {
		return maxListSize;
	}

	@Override
	public <T extends DravedorRecord> T findByRecId(Class<T> clz, Long _recId) {
		return findByRecId(clz, _recId, false);
	}

	@Override
	public <T extends DravedorRecord> T findByRecId(Class<T> clz, Long _recId, boolean forUpdate) {
		// A null id returns null without touching the session. Otherwise the get locks the row
		// with UPGRADE when forUpdate is set.
		if (_recId == null) {
			return null;
		}
		return (T) session().get(entityName(clz), _recId, forUpdate ? LockMode.UPGRADE : LockMode.NONE);
	}

	@Override
	public <T extends DravedorRecord> void batchInsertRecords(List<T> records) {
		StatelessSession session = session();
		// Each record is inserted at once, in list order. A failure partway ends the loop with the
		// earlier records already sent to the database.
		for (T record : records) {
			session.insert(entityName(record.getClass()), record);
		}
	}

	@Override
	public <T extends DravedorRecord> void batchUpdateRecords(List<T> records) {
		StatelessSession session = session();
		for (T record : records) {
			// The version is saved before the update because the update can already have advanced
			// the record's version field when it throws. The catch puts this value back and
			// rethrows the same exception.
			int recVersion = record.getRecVersion();
			try {
				session.update(entityName(record.getClass()), record);
			} catch (RuntimeException e) {
				record.setRecVersion(recVersion); // 更新被拒绝时记录保持原版本
				throw e;
			}
		}
	}

	@Override
	public <T extends DravedorRecord> void batchDeleteRecords(List<T> records) {
		StatelessSession session = session();
		for (T record : records) {
			// Records are deleted one by one in list order, and nothing on the record is restored
			// when a delete fails.
			session.delete(entityName(record.getClass()), record);
		}
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql) {
		// clz only sets the result type; it is never read, and the HQL alone decides what is
		// loaded.
		return hql(hql, null, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values) {
		return hql(hql, values, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values) {
		return hql(hql, values, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, int startIndex, int pageSize) {
		return hql(hql, null, startIndex, pageSize, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, int startIndex, int pageSize) {
		return hql(hql, values, startIndex, pageSize, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, int startIndex, int pageSize) {
		return hql(hql, values, startIndex, pageSize, false).list();
	}

	@Override
	public List<Object[]> getRecordsList(String hql) {
		// A select with several items gives Object[] rows, while a query that selects one item
		// gives plain values despite the declared element type.
		return hql(hql, null, 0, 0, false).list();
	}

	@Override
	public List<Object[]> getRecordsList(String hql, Object[] values) {
		return hql(hql, values, 0, 0, false).list();
	}

	@Override
	public List<Object[]> getRecordsList(String hql, Map<String, Object> values) {
		return hql(hql, values, 0, 0, false).list();
	}

	@Override
	public List<Object[]> getRecordsList(String hql, int startIndex, int pageSize) {
		return hql(hql, null, startIndex, pageSize, false).list();
	}

	@Override
	public List<Object[]> getRecordsList(String hql, Object[] values, int startIndex, int pageSize) {
		return hql(hql, values, startIndex, pageSize, false).list();
	}

	@Override
	public List<Object[]> getRecordsList(String hql, Map<String, Object> values, int startIndex, int pageSize) {
		return hql(hql, values, startIndex, pageSize, false).list();
	}

	@Override
	public List getPropertiesList(String hql) {
		return hql(hql, null, 0, 0, false).list();
	}

	@Override
	public List getPropertiesList(String hql, Object[] paramValues) {
		return hql(hql, paramValues, 0, 0, false).list();
	}

	@Override
	public Iterator<?> getPropertiesIterator(String hql, Object[] paramValues) {
		// The whole result is loaded by list() first, and the iterator walks that list in memory,
		// with no open cursor.
		return hql(hql, paramValues, 0, 0, false).list().iterator();
	}

	@Override
	public List getPropertiesList(String hql, Map<String, Object> paramValues) {
		return hql(hql, paramValues, 0, 0, false).list();
	}

	@Override
	public Iterator<?> getPropertiesIterator(String hql, Map<String, Object> paramValues) {
		return hql(hql, paramValues, 0, 0, false).list().iterator();
	}

	@Override
	public List getPropertiesList(String hql, int startIndex, int pageSize) {
		return hql(hql, null, startIndex, pageSize, false).list();
	}

	@Override
	public List getPropertiesList(String hql, Object[] paramValues, int startIndex, int pageSize) {
		return hql(hql, paramValues, startIndex, pageSize, false).list();
	}

	@Override
	public List getPropertiesList(String hql, Map<String, Object> paramValues, int startIndex, int pageSize) {
		return hql(hql, paramValues, startIndex, pageSize, false).list();
	}

	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql) {
		// ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the select aliases; for example,
		// 'select t.code as code' gives a map with the key code.
		return hql(hql, null, 0, 0, false).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues) {
		return hql(hql, paramValues, 0, 0, false).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> paramValues) {
		return hql(hql, paramValues, 0, 0, false).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, int startIndex, int pageSize) {
		return hql(hql, null, startIndex, pageSize, false).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues, int startIndex, int pageSize) {
		return hql(hql, paramValues, startIndex, pageSize, false).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> paramValues, int startIndex, int pageSize) {
		return hql(hql, paramValues, startIndex, pageSize, false).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public int getListCounts(String hql) {
		// Delegates to count(), so its group by and order by handling applies, and the count is
		// never paged.
		return count(hql, null);
	}

	@Override
	public int getListCounts(String hql, Object[] paramValues) {
		return count(hql, paramValues);
	}

	@Override
	public int getListCounts(String hql, Map<String, Object> paramValues) {
		return count(hql, paramValues);
	}

	@Override
	public Object getUniqueResult(String hql) {
		// uniqueResult gives null when there are no rows and throws a Hibernate
		// NonUniqueResultException when there is more than one.
		return hql(hql, null, 0, 0, false).uniqueResult();
	}

	@Override
	public Object getUniqueResult(String hql, Object[] paramValues) {
		return hql(hql, paramValues, 0, 0, false).uniqueResult();
	}

	@Override
	public Object getUniqueResult(String hql, Map<String, Object> paramValues) {
		return hql(hql, paramValues, 0, 0, false).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql) {
		return (T) hql(hql, null, 0, 0, false).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Object[] paramValues) {
		return (T) hql(hql, paramValues, 0, 0, false).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Map<String, Object> paramValues) {
		return (T) hql(hql, paramValues, 0, 0, false).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, boolean forUpdate) {
		// With forUpdate, the row that is read stays locked until the surrounding transaction
		// ends.
		return (T) hql(hql, null, 0, 0, forUpdate).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Object[] paramValues, boolean forUpdate) {
		return (T) hql(hql, paramValues, 0, 0, forUpdate).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Map<String, Object> paramValues, boolean forUpdate) {
		return (T) hql(hql, paramValues, 0, 0, forUpdate).uniqueResult();
	}

	@Override
	public Object getFirstResult(String hql) {
		// Reads at most one row, since pageSize is 1. Without an order by in the HQL, which row
		// counts as first is up to the database.
		return first(hql(hql, null, 0, 1, false).list());
	}

	@Override
	public Object getFirstResult(String hql, Object[] paramValues) {
		return first(hql(hql, paramValues, 0, 1, false).list());
	}

	@Override
	public Object getFirstResult(String hql, Map<String, Object> paramValues) {
		return first(hql(hql, paramValues, 0, 1, false).list());
	}

	@Override
	public int executeUpdate(String hql, Object[] paramValues) {
		// Runs HQL update or delete statements and returns the number of affected rows; no paging
		// or lock is set.
		return hql(hql, paramValues, 0, 0, false).executeUpdate();
	}

	@Override
	public int executeUpdate(String hql, Map<String, Object> paramValues) {
		return hql(hql, paramValues, 0, 0, false).executeUpdate();
	}

	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> clz, String column, Object value) {
		// No ordering is given, so when several rows match, the one the database returns first is
		// taken.
		return (T) first(find(clz, keys(column, value), null, 0, 1, false).list());
	}

	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> clz, String column, Object value, boolean forUpdate) {
		return (T) first(find(clz, keys(column, value), null, 0, 1, forUpdate).list());
	}

	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> clz, List<FieldKeyValue> list) {
		return (T) first(find(clz, list, null, 0, 1, false).list());
	}

	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> clz, List<FieldKeyValue> list, boolean forUpdate) {
		return (T) first(find(clz, list, null, 0, 1, forUpdate).list());
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list) {
		// pageSize 0 disables paging, so every matching row is returned.
		return find(clz, list, null, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value) {
		return find(clz, keys(column, value), null, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, int startIndex, int pageSize) {
		return find(clz, list, null, startIndex, pageSize, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, int startIndex, int pageSize) {
		return find(clz, keys(column, value), null, startIndex, pageSize, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy) {
		return find(clz, list, listOrderBy, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy) {
		return find(clz, keys(column, value), listOrderBy, 0, 0, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize) {
		return find(clz, list, listOrderBy, startIndex, pageSize, false).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize) {
		return find(clz, keys(column, value), listOrderBy, startIndex, pageSize, false).list();
	}

	@Override
	public Object sqlQueryToUniqueResult(String sql) {
		// Native SQL gives raw column values: the value itself for a one-column result, and an
		// Object[] for several columns.
		return sql(sql, null, 0, 0).uniqueResult();
	}

	@Override
	public Object sqlQueryToUniqueResult(String sql, Map<String, Object> params) {
		return sql(sql, params, 0, 0).uniqueResult();
	}

	@Override
	public Object sqlQueryToUniqueResult(String sql, Object[] paramValues) {
		return sql(sql, paramValues, 0, 0).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql) {
		// addEntity maps the result columns onto the entity named for the class, so the select has
		// to return that entity's columns.
		return (T) sql(sql, null, 0, 0).addEntity(entityName(clazz)).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params) {
		return (T) sql(sql, params, 0, 0).addEntity(entityName(clazz)).uniqueResult();
	}

	@Override
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] paramValues) {
		return (T) sql(sql, paramValues, 0, 0).addEntity(entityName(clazz)).uniqueResult();
	}

	@Override
	public List<Object> sqlQueryToList(String sql) {
		return sql(sql, null, 0, 0).list();
	}

	@Override
	public List<Object> sqlQueryToList(String sql, Map<String, Object> params) {
		return sql(sql, params, 0, 0).list();
	}

	@Override
	public Iterator<Object> sqlQueryToIterator(String sql, Map<String, Object> params) {
		// As with the HQL iterators, every row is loaded into a list before iteration begins.
		return sql(sql, params, 0, 0).list().iterator();
	}

	@Override
	public List<Object> sqlQueryToList(String sql, Object[] paramValues) {
		return sql(sql, paramValues, 0, 0).list();
	}

	@Override
	public Iterator<Object> sqlQueryToIterator(String sql, Object[] paramValues) {
		return sql(sql, paramValues, 0, 0).list().iterator();
	}

	@Override
	public List<Object> sqlQueryToList(String sql, Object[] paramValues, int startIndex, int pageSize) {
		return sql(sql, paramValues, startIndex, pageSize).list();
	}

	@Override
	public List<Object> sqlQueryToList(String sql, Map<String, Object> params, int startIndex, int pageSize) {
		return sql(sql, params, startIndex, pageSize).list();
	}

	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql) {
		// Each row becomes a map keyed by the column aliases of the result.
		return sql(sql, null, 0, 0).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues) {
		return sql(sql, paramValues, 0, 0).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params) {
		return sql(sql, params, 0, 0).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues, int startIndex, int pageSize) {
		return sql(sql, paramValues, startIndex, pageSize).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params, int startIndex, int pageSize) {
		return sql(sql, params, startIndex, pageSize).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql) {
		// Each row becomes a record of the entity that the current data area registers for
		// entityClass.
		return sql(sql, null, 0, 0).addEntity(entityName(entityClass)).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues) {
		return sql(sql, paramValues, 0, 0).addEntity(entityName(entityClass)).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramValues) {
		return sql(sql, paramValues, 0, 0).addEntity(entityName(entityClass)).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues, int startIndex, int pageSize) {
		return sql(sql, paramValues, startIndex, pageSize).addEntity(entityName(entityClass)).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramValues, int startIndex, int pageSize) {
		return sql(sql, paramValues, startIndex, pageSize).addEntity(entityName(entityClass)).list();
	}

	@Override
	public int sqlExecuteUpdate(String sql) {
		// Native insert, update or delete statements; the return value is the update count.
		return sql(sql, null, 0, 0).executeUpdate();
	}

	@Override
	public int sqlExecuteUpdate(String sql, Map<String, Object> paramValues) {
		return sql(sql, paramValues, 0, 0).executeUpdate();
	}

	@Override
	public int sqlExecuteUpdate(String sql, Object[] paramValues) {
		return sql(sql, paramValues, 0, 0).executeUpdate();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, boolean forUpdate) {
		// Same as the plain overloads, but every row that is read is locked with UPGRADE.
		return hql(hql, null, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, boolean forUpdate) {
		return hql(hql, values, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, boolean forUpdate) {
		return hql(hql, values, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, int startIndex, int pageSize, boolean forUpdate) {
		// Paging and locking combine here, so only the rows inside the page are read with the
		// lock.
		return hql(hql, null, startIndex, pageSize, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, int startIndex, int pageSize, boolean forUpdate) {
		return hql(hql, values, startIndex, pageSize, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, int startIndex, int pageSize, boolean forUpdate) {
		return hql(hql, values, startIndex, pageSize, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, Object[] values, boolean forUpdate) {
		// All locked rows are read up front by list(); the iterator only walks them.
		return hql(hql, values, 0, 0, forUpdate).list().iterator();
	}

	@Override
	public <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, Map<String, Object> values, boolean forUpdate) {
		return hql(hql, values, 0, 0, forUpdate).list().iterator();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, boolean forUpdate) {
		return find(clz, list, null, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, boolean forUpdate) {
		return find(clz, keys(column, value), null, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, int startIndex, int pageSize, boolean forUpdate) {
		return find(clz, list, null, startIndex, pageSize, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, int startIndex, int pageSize, boolean forUpdate) {
		return find(clz, keys(column, value), null, startIndex, pageSize, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, boolean forUpdate) {
		return find(clz, list, listOrderBy, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, boolean forUpdate) {
		return find(clz, keys(column, value), listOrderBy, 0, 0, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate) {
		// Combines every option: key filter, ordering, paging and UPGRADE locking.
		return find(clz, list, listOrderBy, startIndex, pageSize, forUpdate).list();
	}

	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate) {
		return find(clz, keys(column, value), listOrderBy, startIndex, pageSize, forUpdate).list();
	}
}
