/*
 * Declares the database reads and writes a data area offers. Methods taking hql come in families
 * by result shape: typed DravedorRecord lists, Object[] rows, untyped property lists or iterators,
 * String-keyed row maps, counts and single values. Methods taking sql mirror these for native SQL.
 * Most families repeat one ladder of overloads: no parameters, positional Object[], then named
 * Map, each optionally paged by startIndex and pageSize, and for record reads a forUpdate flag.
 * findRecord and findList take their condition as FieldKeyValue pairs or a single column and
 * value, with FieldOrderBy for sorting, so callers write no query text.
 */
package dravedor.erp.gotmodel.table;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据访问接口，每个数据区一个实例(DataAreaObjectContainer)，在当前DravedorSession上执行。
 * 参数values/paramValues/params为位置参数(Object[])或命名参数(Map)，startIndex/pageSize分页，forUpdate加行锁
 */
@SuppressWarnings("rawtypes")
public interface DAO {

	/**
	 * Reports the implementation's maximum list size as a plain int.
	 */
	int getMaxListSize();

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, int startIndex, int pageSize);

	/**
	 * Returns one Object[] per row, for HQL whose select clause lists several values.
	 */
	List<Object[]> getRecordsList(String hql);

	List<Object[]> getRecordsList(String hql, Object[] values);

	List<Object[]> getRecordsList(String hql, Map<String, Object> values);

	/**
	 * Paged variant without parameters: startIndex and pageSize pick the window of rows returned.
	 */
	List<Object[]> getRecordsList(String hql, int startIndex, int pageSize);

	List<Object[]> getRecordsList(String hql, Object[] values, int startIndex, int pageSize);

	List<Object[]> getRecordsList(String hql, Map<String, Object> values, int startIndex, int pageSize);

	/**
	 * Raw, untyped List: the element type follows whatever the HQL selects, so callers cast each
	 * element themselves.
	 */
	List getPropertiesList(String hql);

	List getPropertiesList(String hql, Object[] paramValues);

	/**
	 * Returns an Iterator instead of a List; element types follow the select clause as with
	 * getPropertiesList.
	 */
	Iterator<?> getPropertiesIterator(String hql, Object[] paramValues);

	List getPropertiesList(String hql, Map<String, Object> paramValues);

	/**
	 * Named-parameter counterpart of the positional iterator form above.
	 */
	Iterator<?> getPropertiesIterator(String hql, Map<String, Object> paramValues);

	List getPropertiesList(String hql, int startIndex, int pageSize);

	List getPropertiesList(String hql, Object[] paramValues, int startIndex, int pageSize);

	List getPropertiesList(String hql, Map<String, Object> paramValues, int startIndex, int pageSize);

	/**
	 * Returns one String-keyed Map per row, for callers that read columns by name rather than by
	 * position.
	 */
	List<Map<String, Object>> getPropertiesListAliasMap(String hql);

	List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues);

	List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> paramValues);

	/**
	 * Paged form of the row-map query, with the same startIndex and pageSize pair as the other
	 * list methods.
	 */
	List<Map<String, Object>> getPropertiesListAliasMap(String hql, int startIndex, int pageSize);

	List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues, int startIndex, int pageSize);

	List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> paramValues, int startIndex, int pageSize);

	/**
	 * Returns the count for the given HQL as an int, with the same positional and named parameter
	 * choices as the list methods.
	 */
	int getListCounts(String hql);

	int getListCounts(String hql, Object[] paramValues);

	int getListCounts(String hql, Map<String, Object> paramValues);

	/**
	 * Returns a single Object for the caller to cast, with no-parameter, positional and named
	 * overloads.
	 */
	Object getUniqueResult(String hql);

	Object getUniqueResult(String hql, Object[] paramValues);

	Object getUniqueResult(String hql, Map<String, Object> paramValues);

	<T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql);

	<T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Object[] paramValues);

	<T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Map<String, Object> paramValues);

	<T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, boolean forUpdate);

	<T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Object[] paramValues, boolean forUpdate);

	<T extends DravedorRecord> T getUniqueRecord(Class<T> clz, String hql, Map<String, Object> paramValues, boolean forUpdate);

	<T extends DravedorRecord> T findByRecId(Class<T> clz, Long _recId);

	<T extends DravedorRecord> T findByRecId(Class<T> clz, Long _recId, boolean forUpdate);

	/**
	 * Also returns one Object per call, with the same three overloads as getUniqueResult.
	 */
	Object getFirstResult(String hql);

	Object getFirstResult(String hql, Object[] paramValues);

	Object getFirstResult(String hql, Map<String, Object> paramValues);

	/**
	 * HQL write statement returning an int; unlike the reads there is no form without parameters.
	 */
	int executeUpdate(String hql, Object[] paramValues);

	int executeUpdate(String hql, Map<String, Object> paramValues);

	<T extends DravedorRecord> void batchInsertRecords(List<T> records);

	<T extends DravedorRecord> void batchUpdateRecords(List<T> records);

	<T extends DravedorRecord> void batchDeleteRecords(List<T> records);

	<T extends DravedorRecord> T findRecord(Class<T> clz, String column, Object value);

	<T extends DravedorRecord> T findRecord(Class<T> clz, String column, Object value, boolean forUpdate);

	<T extends DravedorRecord> T findRecord(Class<T> clz, List<FieldKeyValue> list);

	<T extends DravedorRecord> T findRecord(Class<T> clz, List<FieldKeyValue> list, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize);

	/**
	 * Native SQL counterpart of getUniqueResult; here the named-map overload is declared before
	 * the positional one, the reverse of the HQL methods.
	 */
	Object sqlQueryToUniqueResult(String sql);

	Object sqlQueryToUniqueResult(String sql, Map<String, Object> params);

	Object sqlQueryToUniqueResult(String sql, Object[] paramValues);

	<T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql);

	<T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params);

	<T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] paramValues);

	/**
	 * Native SQL rows as List<Object>; the shape of each element depends on the SQL select list.
	 */
	List<Object> sqlQueryToList(String sql);

	List<Object> sqlQueryToList(String sql, Map<String, Object> params);

	/**
	 * Iterator form of the named-parameter native query.
	 */
	Iterator<Object> sqlQueryToIterator(String sql, Map<String, Object> params);

	List<Object> sqlQueryToList(String sql, Object[] paramValues);

	/**
	 * Iterator form of the positional native query.
	 */
	Iterator<Object> sqlQueryToIterator(String sql, Object[] paramValues);

	List<Object> sqlQueryToList(String sql, Object[] paramValues, int startIndex, int pageSize);

	List<Object> sqlQueryToList(String sql, Map<String, Object> params, int startIndex, int pageSize);

	/**
	 * Native SQL rows as String-keyed maps, mirroring getPropertiesListAliasMap for HQL.
	 */
	List<Map<String, Object>> sqlQueryToListAliasMap(String sql);

	List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues);

	List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params);

	/**
	 * Paged form: startIndex and pageSize work as in the HQL list methods.
	 */
	List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues, int startIndex, int pageSize);

	List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql);

	<T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues);

	<T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramValues);

	<T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues, int startIndex, int pageSize);

	<T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramValues, int startIndex, int pageSize);

	/**
	 * Native SQL write statement returning an int, offered with no parameters, a named map or a
	 * positional array.
	 */
	int sqlExecuteUpdate(String sql);

	int sqlExecuteUpdate(String sql, Map<String, Object> paramValues);

	int sqlExecuteUpdate(String sql, Object[] paramValues);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, boolean forUpdate);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, boolean forUpdate);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, boolean forUpdate);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, int startIndex, int pageSize, boolean forUpdate);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Object[] values, int startIndex, int pageSize, boolean forUpdate);

	<T extends DravedorRecord> List<T> getRecordList(Class<T> clz, String hql, Map<String, Object> values, int startIndex, int pageSize, boolean forUpdate);

	<T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, Object[] values, boolean forUpdate);

	<T extends DravedorRecord> Iterator<T> getRecordIterator(Class<T> clz, String hql, Map<String, Object> values, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, int startIndex, int pageSize, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, int startIndex, int pageSize, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate);

	<T extends DravedorRecord> List<T> findList(Class<T> clz, String column, Object value, List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate);
}
