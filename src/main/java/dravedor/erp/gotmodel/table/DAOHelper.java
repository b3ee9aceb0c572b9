/*
 * Sends every static query, update and batch call to the DAO of the data area that is current when
 * the call is made, and returns whatever that DAO returns. Each public method first calls
 * getCurrentDao, which looks the DAO up through DataAreaObjectContainer and throws ERPException if
 * none is found, so no DAO method is ever reached without one. No DAO is kept between calls, so
 * two helper calls in a row may reach different DAOs if the current data area changes in between.
 * The overloads differ only in how parameters arrive: none, a positional Object array, or a named
 * Map, with optional paging bounds and a forUpdate flag.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * DAO封装的Helper辅助类 <br>
 * 特殊情况下操作数据库时,可以通过此类进行操作 <br>
 * 注意使用此类时务必知道是在操作哪一个DataArea的数据库,避免错误操作到别的DataArea上
 * </p>
 * <p>
 * 所有方法均委托给当前DataArea的DAO实例执行
 * </p>
 */
public final class DAOHelper {

	/**
	 * The value belongs to whichever DAO is current at call time. Reading it and then running a
	 * query are two separate lookups, so both must happen under the same data area for the value
	 * to describe the DAO that runs the query.
	 */
	public static int getMaxListSize() {
		return getCurrentDao().getMaxListSize();
	}

	/**
	 * The HQL-to-record overloads start here. This form passes no parameter values, so anything
	 * the query needs must already be in the hql text.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql) {
		return getCurrentDao().getRecordList(clz, hql);
	}

	/**
	 * values is handed over by reference and untouched. This class neither checks its length
	 * against the hql nor copies it, so its element order is exactly what the DAO receives.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values) {
		return getCurrentDao().getRecordList(clz, hql, values);
	}

	/**
	 * Keys in values reach the DAO unchanged. A null map is not replaced here, unlike the
	 * no-parameter iterator overloads, which pass Collections.emptyMap() instead.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values) {
		return getCurrentDao().getRecordList(clz, hql, values);
	}

	/**
	 * startIndex and pageSize go to the DAO with no range check here, so negative, zero or very
	 * large bounds get whatever handling the DAO gives them.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, int startIndex, int pageSize) {
		return getCurrentDao().getRecordList(clz, hql, startIndex, pageSize);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, int startIndex, int pageSize) {
		return getCurrentDao().getRecordList(clz, hql, values, startIndex, pageSize);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, int startIndex, int pageSize) {
		return getCurrentDao().getRecordList(clz, hql, values, startIndex, pageSize);
	}

	/**
	 * Untyped counterpart of getRecordList with the same parameter forms. Each row comes back as
	 * an Object array rather than as an instance of a record class.
	 */
	public static List<Object[]> getRecordsList(String hql) {
		return getCurrentDao().getRecordsList(hql);
	}

	/**
	 * The positional values array is passed through as given, as in the getRecordList overloads.
	 */
	public static List<Object[]> getRecordsList(String hql, Object[] values) {
		return getCurrentDao().getRecordsList(hql, values);
	}

	public static List<Object[]> getRecordsList(String hql, Map<String, Object> values) {
		return getCurrentDao().getRecordsList(hql, values);
	}

	/**
	 * The paged untyped form forwards its bounds unchecked, just like the paged record forms.
	 */
	public static List<Object[]> getRecordsList(String hql, int startIndex, int pageSize) {
		return getCurrentDao().getRecordsList(hql, startIndex, pageSize);
	}

	public static List<Object[]> getRecordsList(String hql, Object[] values, int startIndex, int pageSize) {
		return getCurrentDao().getRecordsList(hql, values, startIndex, pageSize);
	}

	public static List<Object[]> getRecordsList(String hql, Map<String, Object> values, int startIndex, int pageSize) {
		return getCurrentDao().getRecordsList(hql, values, startIndex, pageSize);
	}

	/**
	 * Returns a raw List, so callers must cast the elements themselves. The element type depends
	 * on what the DAO produces for the hql.
	 */
	public static List getPropertiesList(String hql) {
		return getCurrentDao().getPropertiesList(hql);
	}

	/**
	 * With no parameters, the call hands over Collections.emptyMap(), so it resolves to the DAO's
	 * Map-taking overload with an empty, immutable binding set.
	 */
	public static Iterator<?> getPropertiesIterator(String hql) {
		return getCurrentDao().getPropertiesIterator(hql, Collections.emptyMap());
	}

	/**
	 * The list and iterator variants take the same parameter forms. Only the container type
	 * returned by the DAO differs.
	 */
	public static List getPropertiesList(String hql, Object[] paramValues) {
		return getCurrentDao().getPropertiesList(hql, paramValues);
	}

	public static Iterator<?> getPropertiesIterator(String hql, Object[] paramValues) {
		return getCurrentDao().getPropertiesIterator(hql, paramValues);
	}

	public static List getPropertiesList(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getPropertiesList(hql, paramValues);
	}

	public static Iterator<?> getPropertiesIterator(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getPropertiesIterator(hql, paramValues);
	}

	/**
	 * Paged raw-list form. Its bounds are forwarded unchanged, like every other paged overload in
	 * this class.
	 */
	public static List getPropertiesList(String hql, int startIndex, int pageSize) {
		return getCurrentDao().getPropertiesList(hql, startIndex, pageSize);
	}

	public static List getPropertiesList(String hql, Object[] paramValues, int startIndex, int pageSize) {
		return getCurrentDao().getPropertiesList(hql, paramValues, startIndex, pageSize);
	}

	public static List getPropertiesList(String hql, Map<String, Object> paramValues, int startIndex, int pageSize) {
		return getCurrentDao().getPropertiesList(hql, paramValues, startIndex, pageSize);
	}

	/**
	 * Each row is returned as a Map keyed by String, as the return type fixes. Which keys appear
	 * is decided by the DAO and the hql.
	 */
	public static List<Map<String, Object>> getPropertiesListAliasMap(String hql) {
		return getCurrentDao().getPropertiesListAliasMap(hql);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues) {
		return getCurrentDao().getPropertiesListAliasMap(hql, paramValues);
	}

	/**
	 * The named-parameter alias-map form forwards paramValues without copying it.
	 */
	public static List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getPropertiesListAliasMap(hql, paramValues);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(String hql, int startIndex, int pageSize) {
		return getCurrentDao().getPropertiesListAliasMap(hql, startIndex, pageSize);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues, int startIndex, int pageSize) {
		return getCurrentDao().getPropertiesListAliasMap(hql, paramValues, startIndex, pageSize);
	}

	public static List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> paramValues, int startIndex, int pageSize) {
		return getCurrentDao().getPropertiesListAliasMap(hql, paramValues, startIndex, pageSize);
	}

	/**
	 * Returns the DAO's int count directly. Pairing it with a paged getRecordList call means two
	 * getCurrentDao lookups, and the two results match only if the current data area is the same
	 * for both.
	 */
	public static int getListCounts(String hql) {
		return getCurrentDao().getListCounts(hql);
	}

	public static int getListCounts(String hql, Object[] paramValues) {
		return getCurrentDao().getListCounts(hql, paramValues);
	}

	public static int getListCounts(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getListCounts(hql, paramValues);
	}

	/**
	 * Returns a single untyped value as Object. What happens when the hql matches no row or
	 * several rows is decided by the DAO, not here.
	 */
	public static Object getUniqueResult(String hql) {
		return getCurrentDao().getUniqueResult(hql);
	}

	public static Object getUniqueResult(String hql, Object[] paramValues) {
		return getCurrentDao().getUniqueResult(hql, paramValues);
	}

	public static Object getUniqueResult(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getUniqueResult(hql, paramValues);
	}

	/**
	 * Typed single-record lookup. clz fixes the static return type T, and the result is returned
	 * with no cast or null check in this class.
	 */
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql) {
		return getCurrentDao().getUniqueRecord(clz, hql);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Object[] paramValues) {
		return getCurrentDao().getUniqueRecord(clz, hql, paramValues);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getUniqueRecord(clz, hql, paramValues);
	}

	/**
	 * The forUpdate flag is forwarded exactly as given. This class gives the flag no meaning of
	 * its own, in this and in every later overload that takes it.
	 */
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, boolean forUpdate) {
		return getCurrentDao().getUniqueRecord(clz, hql, forUpdate);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Object[] paramValues, boolean forUpdate) {
		return getCurrentDao().getUniqueRecord(clz, hql, paramValues, forUpdate);
	}

	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Map<String, Object> paramValues, boolean forUpdate) {
		return getCurrentDao().getUniqueRecord(clz, hql, paramValues, forUpdate);
	}

	/**
	 * _recId is a boxed Long forwarded as is, so a null id reaches the DAO without any check here.
	 */
	public static <T extends DravedorRecord> T findByRecId(Class<T> clz, Long _recId) {
		return getCurrentDao().findByRecId(clz, _recId);
	}

	public static <T extends DravedorRecord> T findByRecId(Class<T> clz, Long _recId, boolean forUpdate) {
		return getCurrentDao().findByRecId(clz, _recId, forUpdate);
	}

	/**
	 * Takes the same three parameter forms as getUniqueResult but calls the DAO's getFirstResult.
	 * Both methods only forward the hql, so any difference in behaviour comes from the DAO.
	 */
	public static Object getFirstResult(String hql) {
		return getCurrentDao().getFirstResult(hql);
	}

	public static Object getFirstResult(String hql, Object[] paramValues) {
		return getCurrentDao().getFirstResult(hql, paramValues);
	}

	public static Object getFirstResult(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().getFirstResult(hql, paramValues);
	}

	/**
	 * HQL write path, returning the DAO's int result. Only parameterised forms exist here, so an
	 * update with no parameters can pass an empty Object array or Collections.emptyMap().
	 */
	public static int executeUpdate(String hql, Object[] paramValues) {
		return getCurrentDao().executeUpdate(hql, paramValues);
	}

	public static int executeUpdate(String hql, Map<String, Object> paramValues) {
		return getCurrentDao().executeUpdate(hql, paramValues);
	}

	/**
	 * The batch writers take the list by reference and return nothing. An empty or null list is
	 * forwarded with no check here, and failures show up only as whatever the DAO throws.
	 */
	public static <T extends DravedorRecord> void batchInsertRecords(List<T> records) {
		getCurrentDao().batchInsertRecords(records);
	}

	public static <T extends DravedorRecord> void batchUpdateRecords(List<T> records) {
		getCurrentDao().batchUpdateRecords(records);
	}

	public static <T extends DravedorRecord> void batchDeleteRecords(List<T> records) {
		getCurrentDao().batchDeleteRecords(records);
	}

	/**
	 * Single-column lookup. column and value are forwarded unchanged, so column must be a name the
	 * DAO recognises for clz.
	 */
	public static <T extends DravedorRecord> T findRecord(Class<T> clz, String column, Object value) {
		return getCurrentDao().findRecord(clz, column, value);
	}

	public static <T extends DravedorRecord> T findRecord(Class<T> clz, String column, Object value, boolean forUpdate) {
		return getCurrentDao().findRecord(clz, column, value, forUpdate);
	}

	/**
	 * Multi-condition form. The FieldKeyValue list is passed through in its given order, with
	 * nothing merged or deduplicated here.
	 */
	public static <T extends DravedorRecord> T findRecord(Class<T> clz, List<FieldKeyValue> list) {
		return getCurrentDao().findRecord(clz, list);
	}

	public static <T extends DravedorRecord> T findRecord(Class<T> clz, List<FieldKeyValue> list, boolean forUpdate) {
		return getCurrentDao().findRecord(clz, list, forUpdate);
	}

	/**
	 * The findList overloads mirror findRecord's two condition forms and add ordering and paging.
	 * Each argument is forwarded in the position it was received.
	 */
	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list) {
		return getCurrentDao().findList(clz, list);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value) {
		return getCurrentDao().findList(clz, column, value);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, int startIndex, int pageSize) {
		return getCurrentDao().findList(clz, list, startIndex, pageSize);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, int startIndex, int pageSize) {
		return getCurrentDao().findList(clz, column, value, startIndex, pageSize);
	}

	/**
	 * listOrderBy is forwarded as given, so its element order is the order the DAO receives.
	 */
	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy) {
		return getCurrentDao().findList(clz, list, listOrderBy);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy) {
		return getCurrentDao().findList(clz, column, value, listOrderBy);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize) {
		return getCurrentDao().findList(clz, list, listOrderBy, startIndex, pageSize);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize) {
		return getCurrentDao().findList(clz, column, value, listOrderBy, startIndex, pageSize);
	}

	/**
	 * SQLQuery(SQL语句)+唯一化结果
	 * 
	 * @param sql
	 */
	public static Object sqlQueryToUniqueResult(String sql) {
		// The native SQL family, parallel to the HQL methods above, starts here. sql goes to the
		// DAO's sqlQuery methods unmodified.
		return getCurrentDao().sqlQueryToUniqueResult(sql);
	}

	/**
	 * Named parameters for native SQL are forwarded in the same way as for HQL.
	 */
	public static Object sqlQueryToUniqueResult(String sql, Map<String, Object> params) {
		return getCurrentDao().sqlQueryToUniqueResult(sql, params);
	}

	public static Object sqlQueryToUniqueResult(String sql, Object[] paramValues) {
		return getCurrentDao().sqlQueryToUniqueResult(sql, paramValues);
	}

	/**
	 * clazz fixes the record type T for the native SQL single-record lookup.
	 */
	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql) {
		return getCurrentDao().sqlQueryToUniqueRecord(clazz, sql);
	}

	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params) {
		return getCurrentDao().sqlQueryToUniqueRecord(clazz, sql, params);
	}

	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] paramValues) {
		return getCurrentDao().sqlQueryToUniqueRecord(clazz, sql, paramValues);
	}

	/**
	 * Result list typed as List of Object. The shape of each element depends on the selected
	 * columns and on the DAO.
	 */
	public static List<Object> sqlQueryToList(String sql) {
		return getCurrentDao().sqlQueryToList(sql);
		
	}

	/**
	 * This no-parameter form is named differently from the sqlQueryToIterator overloads below, so
	 * callers must use this exact name. It passes Collections.emptyMap() to reach the DAO's Map
	 * overload.
	 */
	public static Iterator<Object> sqlQueryToIterrator(String sql) {
		return getCurrentDao().sqlQueryToIterator(sql, Collections.emptyMap());
	}

	public static List<Object> sqlQueryToList(String sql, Map<String, Object> params) {
		return getCurrentDao().sqlQueryToList(sql, params);
	}

	/**
	 * The named-parameter iterator form forwards params directly, with no substitution for null.
	 */
	public static Iterator<Object> sqlQueryToIterator(String sql, Map<String, Object> params) {
		return getCurrentDao().sqlQueryToIterator(sql, params);
	}

	public static List<Object> sqlQueryToList(String sql, Object[] paramValues) {
		return getCurrentDao().sqlQueryToList(sql, paramValues);
	}

	public static Iterator<Object> sqlQueryToIterator(String sql, Object[] paramValues) {
		return getCurrentDao().sqlQueryToIterator(sql, paramValues);
	}

	/**
	 * Paged native forms exist only with parameters. A paged query without parameters can supply
	 * an empty Object array or map.
	 */
	public static List<Object> sqlQueryToList(String sql, Object[] paramValues, int startIndex, int pageSize) {
		return getCurrentDao().sqlQueryToList(sql, paramValues, startIndex, pageSize);
	}

	public static List<Object> sqlQueryToList(String sql, Map<String, Object> params, int startIndex, int pageSize) {
		return getCurrentDao().sqlQueryToList(sql, params, startIndex, pageSize);
	}

	/**
	 * SQLQuery(SQL语句)+结果按别名映射为Map
	 * 
	 * @param sql
	 */
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql) {
		return getCurrentDao().sqlQueryToListAliasMap(sql);
	}

	/**
	 * The alias-map overloads differ only in binding style and paging, and each forwards its
	 * arguments unchanged.
	 */
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues) {
		return getCurrentDao().sqlQueryToListAliasMap(sql, paramValues);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params) {
		return getCurrentDao().sqlQueryToListAliasMap(sql, params);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues, int startIndex, int pageSize) {
		return getCurrentDao().sqlQueryToListAliasMap(sql, paramValues, startIndex, pageSize);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params, int startIndex, int pageSize) {
		return getCurrentDao().sqlQueryToListAliasMap(sql, params, startIndex, pageSize);
	}

	
	/**
	 * SQLQuery(SQL语句)+记录实体
	 * 
	 * @param <T>
	 * @param entityClass
	 * @param sql
	 */
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql) {
		// The DAO maps native SQL rows into entityClass records. This class adds no mapping of its
		// own.
		return getCurrentDao().sqlQueryToRecordList(entityClass, sql);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues) {
		return getCurrentDao().sqlQueryToRecordList(entityClass, sql, paramValues);
	}

	/**
	 * Named-parameter record form, forwarded like its positional sibling.
	 */
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramValues) {
		return getCurrentDao().sqlQueryToRecordList(entityClass, sql, paramValues);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues, int startIndex, int pageSize) {
		return getCurrentDao().sqlQueryToRecordList(entityClass, sql, paramValues, startIndex, pageSize);
	}

	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramValues, int startIndex, int pageSize) {
		return getCurrentDao().sqlQueryToRecordList(entityClass, sql, paramValues, startIndex, pageSize);
	}

	/**
	 * SQL语句 增、删、改
	 * 
	 * @param sql
	 */
	public static int sqlExecuteUpdate(String sql) {
		// Native write statements. The returned int is the DAO's own result, passed back
		// untouched.
		return getCurrentDao().sqlExecuteUpdate(sql);
	}

	public static int sqlExecuteUpdate(String sql, Map<String, Object> paramValues) {
		return getCurrentDao().sqlExecuteUpdate(sql, paramValues);
	}

	public static int sqlExecuteUpdate(String sql, Object[] paramValues) {
		return getCurrentDao().sqlExecuteUpdate(sql, paramValues);
	}

	/**
	 * These forUpdate variants match the earlier getRecordList overloads one for one, adding only
	 * the forwarded flag as the last argument.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, boolean forUpdate) {
		return getCurrentDao().getRecordList(clz, hql, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, boolean forUpdate) {
		return getCurrentDao().getRecordList(clz, hql, values, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, boolean forUpdate) {
		return getCurrentDao().getRecordList(clz, hql, values, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().getRecordList(clz, hql, startIndex, pageSize, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().getRecordList(clz, hql, values, startIndex, pageSize, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().getRecordList(clz, hql, values, startIndex, pageSize, forUpdate);
	}

	/**
	 * With no parameters, Collections.emptyMap() selects the DAO's Map overload, as in
	 * getPropertiesIterator.
	 */
	public static <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, boolean forUpdate) {
		return getCurrentDao().getRecordIterator(clz, hql, Collections.emptyMap(), forUpdate);
	}

	public static <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, Object[] values, boolean forUpdate) {
		return getCurrentDao().getRecordIterator(clz, hql, values, forUpdate);
	}

	public static <T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, Map<String, Object> values, boolean forUpdate) {
		return getCurrentDao().getRecordIterator(clz, hql, values, forUpdate);
	}

	/**
	 * forUpdate variants of findList, matching the earlier overloads one for one.
	 */
	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, boolean forUpdate) {
		return getCurrentDao().findList(clz, list, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, boolean forUpdate) {
		return getCurrentDao().findList(clz, column, value, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().findList(clz, list, startIndex, pageSize, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().findList(clz, column, value, startIndex, pageSize, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, boolean forUpdate) {
		return getCurrentDao().findList(clz, list, listOrderBy, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, boolean forUpdate) {
		return getCurrentDao().findList(clz, column, value, listOrderBy, forUpdate);
	}

	/**
	 * Widest findList form. Conditions, ordering, paging bounds and the flag are all forwarded in
	 * the order received.
	 */
	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().findList(clz, list, listOrderBy, startIndex, pageSize, forUpdate);
	}

	public static <T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate) {
		return getCurrentDao().findList(clz, column, value, listOrderBy, startIndex, pageSize, forUpdate);
	}

	/**
	 * Every public method reaches a DAO only through this method. The DAO is looked up afresh on
	 * each call with no caching, so it always reflects whatever DataAreaObjectContainer reports as
	 * current at that moment.
	 */
	private static DAO getCurrentDao() {
		// DAO.class tells the container which kind of instance to return for the current data
		// area.
		DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);

		// A missing DAO becomes an ERPException of type WARN whose message means "failed to get
		// DAO". Callers therefore see this exception rather than a NullPointerException from a
		// delegated call.
		if (dao == null) {
			throw new ERPException(ERPExceptionType.WARN, "获取DAO失败");
		}

		// Reached only when the lookup returned a non-null DAO.
		return dao;
	}

}
