/*
 * Static helpers that move data between raw maps, DravedorRecord entities and the GOT table model,
 * and that follow references to a record's main field into other tables. The castX methods find a
 * map value by field name and convert its text with DataTypeHelper, while getFieldValue and
 * setFieldValue reach plain fields or dotted component items by reflection after checking the name
 * against the record's GOT_Table. listRecordRef, updateRecordRef and checkRecordRef walk the
 * string data types whose main table is the record's table, together with their sub data types,
 * and build HQL over every referencing field to count, rewrite or forbid references. The remaining
 * helpers compute the next row number from the current maximum, delegate numbering sequences to
 * NumSeqManager, and validate each extended field value against its related main table.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.table.DataAdjustEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString.DataTypeRelation;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 数据记录加载帮助类
 */
public class DravedorRecordHelper {
    /**
     * Used only by updateRecordRef, which logs at info level each referencing record whose update
     * failed with a non-blank ERPException message, before that message is collected.
     */
    private static Logger logger = Logger.getLogger(DravedorRecordHelper.class);

    /**
     * 把Map数据转换成DravedorRecord实体
     *
     * @param map           数据Map
     * @param tableClass     DravedorRecord实体类
     * @return 成功转换后的DravedorRecord实体
     * @throws ERPException
     *             如果发生任何异常
     */
    @SuppressWarnings("unchecked")
    public static DravedorRecord castRecord(Map<String, Object> map,
                                          Class<? extends DravedorRecord> tableClass) {
        // Either argument null gives null rather than an exception. Otherwise the map must hold a
        // recId entry whose toString parses as a long; a missing entry or non-numeric text makes
        // the parse throw before any lookup is made.
        if (map == null || tableClass == null)
            return null;

        try {
            long recId = Long.parseLong(map.get("recId").toString()); // 获取该数据记录主键
            // An existing persisted record with this id is reused, so the map is cast onto its
            // current state; only when findByRecId finds nothing is a fresh instance built.
            DravedorRecord record = DAOHelper.findByRecId(tableClass, recId); // 创建数据实体
            if (record == null) {
                record = tableClass.newInstance();
                record.setRecId(recId);
                // A new instance gets recVersion -1. Example: map {recId: "105"} with no stored
                // row yields a new record with recId 105 and version -1, while a found record
                // keeps its stored version.
                record.setRecVersion(-1);
            }

            // cast runs after the id and version are settled, so it applies the map values on top
            // of either the loaded or the freshly built record.
            record.cast(map); // 转换数据

            return record;
        } catch (InstantiationException e) {
            throw new ERPException("InstantiationException", e);
        } catch (IllegalAccessException e) {
            throw new ERPException("IllegalAccessException", e);
        }
    }

    /**
     * 不经过格式转换，强制转换数据类型
     *
     * @param map 数据Map
     * @param tableClass
     *            DravedorRecord实体类
     * @return 成功转换后的DravedorRecord实体
     */
    @SuppressWarnings("unchecked")
    public static DravedorRecord castRecordWithoutDoFieldFormat(Map<String, Object> map,
                                                              Class<? extends DravedorRecord> tableClass) {
        // Same lookup-or-create path as castRecord, with null map and null class each returning
        // null.
        if (map == null) {
            return null;
        }

        if (tableClass == null) {
            return null;
        }

        try {
            long recId = Long.parseLong(map.get("recId").toString()); // 获取该数据记录主键
            DravedorRecord record = DAOHelper.findByRecId(tableClass, recId); // 创建数据实体
            if (record == null) {
                record = tableClass.newInstance();
                record.setRecId(recId);
                record.setRecVersion(-1);
            }

            // Field formatting is switched off on the record before cast applies the map; this
            // call is the only difference from castRecord.
            record.doCloseFieldFormat();
            record.cast(map); // 转换数据
            return record;
        } catch (InstantiationException e) {
            throw new ERPException("InstantiationException", e);
        } catch (IllegalAccessException e) {
            throw new ERPException("IllegalAccessException", e);
        }
    }

    /**
     * 从Map中获取String类型值
     *
     */
    public static String castString(Map<String, Object> map, String fieldName) {
        // Every castX method shares one shape: a null map or a missing or null value returns a
        // type default (here the empty string), otherwise the value's toString text is converted
        // by DataTypeHelper.cast for the target type.
        String str = "";
        if (map == null) {
            return str;
        }

        // findMapValue tolerates a differing first-letter case, so castString(map, "Name") also
        // reads the key "name".
        Object value =  DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null) {
            return str;
        }

        // Unlike the other castX methods, this one passes false as the first boolean flag to
        // DataTypeHelper.cast.
        return (String) DataTypeHelper.cast(DravedorDataType.TypeString,
                value.toString(),false,true);
    }

    /**
     * 从Map中获取Long类型值
     *
     */
    public static long castLong(Map<String, Object> map, String fieldName) {
        // A null map or absent key yields 0L; otherwise the boxed Long from DataTypeHelper.cast is
        // unboxed on return.
        if (map == null) {
            return 0L;
        }

        Object value =  DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null) {
            return 0L;
        }

        return (Long) DataTypeHelper.cast(DravedorDataType.TypeLong,
                value.toString(),true,true);
    }

    /**
     * 从Map中获取BigDecimal类型值
     *
     */
    public static BigDecimal castDecimal(Map<String, Object> map, String fieldName) {
        // Both defaults are fresh BigDecimal zeros with scale 0.
        if (map == null) {
            return new BigDecimal("0");
        }

        Object value =  DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null) {
            return new BigDecimal("0");
        }

        return (BigDecimal) DataTypeHelper.cast(DravedorDataType.TypeDecimal,
                value.toString(),true,true);
    }

    /**
     * 从Map中获取Date类型值
     *
     */
    public static Date castDate(Map<String, Object> map, String fieldName) {
        // A null map, an absent value, or a value that is the very object dateNull() returns all
        // give dateNull(); any other value, even a Date, is converted through its toString text.
        if (map == null) {
            return SysDateHelper.dateNull();
        }

        Object value =  DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null || value == SysDateHelper.dateNull()) {
            return SysDateHelper.dateNull();
        }

        return (Date) DataTypeHelper.cast(DravedorDataType.TypeDate,
                value.toString(),true,true);
    }

    /**
     * 从Map中获取Time类型值
     *
     */
    public static Time castTime(Map<String, Object> map, String fieldName) {
        // Same rule as castDate, using the null-time object from SysTimeHelper as both the default
        // and the identity check.
        if (map == null) {
            return SysTimeHelper.timeNull();
        }

        Object value =  DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null || value == SysTimeHelper.timeNull()) {
            return SysTimeHelper.timeNull();
        }

        return (Time) DataTypeHelper.cast(DravedorDataType.TypeTime,
                value.toString(),true,true);
    }

    /**
     * 从Map中获取DateTime类型值
     *
     */
    public static Timestamp castDateTime(Map<String, Object> map, String fieldName) {
        // Same rule as castDate, using the null-datetime object from SysDateTimeHelper as both the
        // default and the identity check.
        if (map == null) {
            return SysDateTimeHelper.dateTimeNull();
        }

        Object value = DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null || value == SysDateTimeHelper.dateTimeNull()) {
            return SysDateTimeHelper.dateTimeNull();
        }

        return (Timestamp) DataTypeHelper.cast(DravedorDataType.TypeDateTime, 
                value.toString(),true,true);
    }

    /**
     * 从Map中获取Boolean类型值
     *
     */
    public static boolean castBoolean(Map<String, Object> map, String fieldName) {
        // Missing values give false; otherwise the text goes through the TypeBoolean conversion
        // and the Boolean is unboxed.
        if (map == null) {
            return false;
        }

        Object value = DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null) {
            return false;
        }

        return (Boolean) DataTypeHelper.cast(DravedorDataType.TypeBoolean,
                value.toString(),true,true);
    }

    /**
     * 从Map中获取EnumInt类型值
     *
     */
    public static int castEnum(Map<String, Object> map, String fieldName) {
        // Enum values come back as the Integer from the TypeEnum conversion; missing ones give 0.
        if (map == null) {
            return 0;
        }

        Object value =  DravedorRecordHelper.findMapValue(fieldName, map);
        //通过String->(否则数据库为空值)
        if (value == null) {
            return 0;
        }

        return (Integer) DataTypeHelper.cast(DravedorDataType.TypeEnum,
                value.toString(),true,true);
    }

    /**
     * An exact key wins; otherwise every key is compared after lowerFirst on both sides, and the
     * first match in the map's iteration order is returned. Example: fieldName "ItemId" with key
     * "itemId" misses the exact check, then both become "itemId" after lowerFirst, so that value
     * is returned. A null fieldName returns null, and a key present with a null value returns null
     * from the exact branch without trying the scan.
     */
    private static Object findMapValue(String fieldName, Map<String, Object> map) {
        if (fieldName == null) {
            return null;
        }

        if (map.containsKey(fieldName)) {
            return map.get(fieldName);
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (StringHelper.lowerFirst(entry.getKey()).equals(StringHelper.lowerFirst(fieldName))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 判断DravedorRecord类是否存在某个数据字段
     *
     * @param tableClass     记录实体类
     * @param fieldName         字段名称
     * @return 存在返回true，否则false
     */
    public static boolean hasField(Class<? extends DravedorRecord> tableClass, String fieldName) {
        // 获取领域层实体名称
        String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
        // 尝试从GOTManager中获取数据表
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
        // 表存在并且包含给定的列名称返回true，否则false
        return table != null && table.getTableFieldByName(fieldName) != null;
    }

    /**
     * 获取数据对象指定字段的数据值
     *
     * @param record 数据对象
     * @param fieldName 字段名称
     * @return 字段数据值
     */
    public static Object getFieldValue(DravedorRecord record, String fieldName) {
        // A null record or blank field name yields null; past this point every failure is raised
        // as an ERPException.
        if (record == null || StringUtils.isBlank(fieldName)) return null;

        // The GOT_Table describing the record's class is needed to validate the name before any
        // reflection; without it the method throws.
        GOT_Table tableEntity = record.findTableEntity();
        if (tableEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体",
                    record.getClass().getName()));
        }

        try {
            // First branch, a direct field: the name is accepted as given or with its first letter
            // raised, so "itemId" matches a table field named "ItemId", and the getter is then
            // found through ReflectUtils.
            if (tableEntity.getTableFieldByName(fieldName) != null ||
                    tableEntity.getTableFieldByName(StringHelper.upperFirst(fieldName)) != null) {
                Method getterMethod = ReflectUtils.getRecordGetterMethod(record, fieldName);
                if (getterMethod == null) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表【%s】字段getter方法未找到",
                            tableEntity.getName(), fieldName));
                }
                return getterMethod.invoke(record);
            } else if (fieldName.contains(".") && (
                    tableEntity.getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf("."))) != null ||
                            tableEntity.getTableFieldByName(StringHelper.upperFirst(fieldName.substring(0, fieldName.lastIndexOf("."))))
                                    != null)
                    ) {
                // Second branch handles "Component.Item": the part before the dot must name a
                // component table field. The component value is read through "get" plus the table
                // field's own declared name, not the caller's spelling.
                TableFieldComponent tableField = (TableFieldComponent) tableEntity.getTableFieldByName(
                        fieldName.substring(0, fieldName.indexOf(".")));
                DravedorComponent component = (DravedorComponent) record.getClass().getMethod(
                        "get" + tableField.getName()).invoke(record);
                // The item name is taken after the last dot, e.g. "Dim.Dept" gives component "Dim"
                // and item "Dept"; an unknown item raises an error naming the table, the component
                // and the item.
                DataTypeArrayItem dataTypeArrayItem = tableField.getDataTypeArrayItem(
                        fieldName.substring(fieldName.lastIndexOf(".") + 1));
                if (dataTypeArrayItem == null) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("%s表维度字段%s不存在维度项%s",
                            tableEntity.getName(), fieldName.substring(0, fieldName.indexOf(".")),
                            fieldName.substring(fieldName.lastIndexOf(".") + 1)));
                }
                // The item getter is looked up on the layer class that LayerClassLocator resolves
                // from the component's runtime class name, and then invoked on the component
                // instance.
                Class dimClass = ObjectContainer.getInstance(LayerClassLocator.class)
                        .getLayerClass(component.getClass().getName());
                return dimClass.getMethod("get" + dataTypeArrayItem.getName()).invoke(component);
            } else {
                // Names matching neither a field nor a component item end here with an error
                // naming the table.
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s表不存在%s字段", tableEntity.getName(),
                        fieldName));
            }
        } catch (NoSuchMethodException e) {
            // A missing get method for the component or item surfaces as NoSuchMethodException and
            // gets its own message; any other failure, including the ERPExceptions thrown inside
            // the try, is caught below and wrapped again with the record class and field name.
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s表%s字段对应get方法不存在", tableEntity.getName(),
                    fieldName), e);
        } catch (Exception e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("获取字段值出错：%s, %s",
                    record.getClass().getName(), fieldName), e);
        }
    }

    /**
     * 设置数据对象指定字段数据值
     *
     * @param record 数据对象
     * @param fieldName 字段名称
     * @param value 设置值
     */
    public static void setFieldValue(DravedorRecord record, String fieldName, Object value) {
        // A null record is ignored. Any failure inside the try, including the ERPExceptions raised
        // there, is wrapped with type WARN and a message that also shows the attempted value.
        if (record == null) return;

        GOT_Table tableEntity = record.findTableEntity();
        if (tableEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体",
                    record.getClass().getName()));
        }

        try {
            // The plain-field lookup tries the name as given, then with an upper-case first
            // letter, matching getFieldValue's rule.
            TableField tableField = tableEntity.getTableFieldByName(fieldName);
            if (tableField == null) {
                tableField = tableEntity.getTableFieldByName(StringHelper.upperFirst(fieldName));
            }
            if (tableField != null) {
                // The setter is resolved from the name the caller passed; the matched table field
                // only confirms that the field exists.
                Method setterMethod = ReflectUtils.getRecordSetterMethod(record, fieldName);
                if (setterMethod == null) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表【%s】字段setter方法未找到",
                            tableEntity.getName(), fieldName));
                }
                setterMethod.invoke(record, value);
            } else if (fieldName.contains(".") && (
                    tableEntity.getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf("."))) != null ||
                            tableEntity.getTableFieldByName(StringHelper.upperFirst(fieldName.substring(0,
                                    fieldName.lastIndexOf("."))))
                            != null)
                    ) {
                // For "Dim.Dept", fieldNames is ["Dim", "Dept"] and only the first two parts are
                // used. The record's public methods are scanned for exactly "get" plus the first
                // part, so here the case must match the method name, unlike the table-field check
                // above.
                String[] fieldNames = fieldName.split("[.]");
                Method[] methods = record.getClass().getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method.getName().equals("get" + fieldNames[0])) {
                        DravedorComponent dim = (DravedorComponent) method.invoke(record);
                        // Setters are searched on the layer class for the component's runtime
                        // class; the first method named "set" plus the second part is invoked with
                        // value and the method returns. If no getter or setter matches, the loops
                        // finish and the call returns without changing anything.
                        Class dimClass = ObjectContainer.getInstance(LayerClassLocator.class)
                                .getLayerClass(dim.getClass().getName());
                        Method[] dimMethods = dimClass.getMethods();
                        for (int j = 0; j < dimMethods.length; j++) {
                            Method dimMethod = dimMethods[j];
                            if (dimMethod.getName().equals("set" + fieldNames[1])) {
                                //用set方法将字段值赋值
                                dimMethod.invoke(dim, value);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ERPException(ERPExceptionType.WARN, String.format("设置【%s】表【%s】字段值【%s】出错",
                    tableEntity != null ? tableEntity.getName() : record.getClass().getName(), fieldName, value), e);
        }
    }

    /**
     * 获取某实体的下一个主记录行号（需要Find类型字段）
     *
     * @param record
     *            Record数据实体
     * @param findField
     *            FindField类型的字段名称
     * @param filterField
     *            FindField类型对应的Filter字段名称
     * @return 如果记录的主字段存在，则返回主字段最大值+1，否则返回1，返回类型为BigDecimal
     */
    public static BigDecimal getNextLineNum(DravedorRecord record, String findField,
                                            String filterField) {
        // Returns zero, not one, for a missing record or findField, and zero again for temporary
        // tables.
        if (record == null || findField == null) { // 如果任何一个参数为空，则返回0
            return BigDecimal.ZERO;
        }

        // Temporary tables are detected from the record's own GOT_Table before any query runs.
        // When filterField is given, its value is read from this record and cast to String, so the
        // maximum is taken only among rows sharing that filter value.
        GOT_Table tableEntity = record.findTableEntity();
        if (tableEntity.isTemporary()) {
            // 临时表不获取下一行号
            return BigDecimal.ZERO;
        } else {
            // 为过滤条件，设置参数的具体值
            return getNextLineNum(record.getClass(), findField, filterField,
                    filterField != null ? (String) record.getFieldValue(filterField) : null);
        }
    }

    /**
     * 获取某实体的下一个主记录行号（需要Find类型字段）
     *
     * @param tableClass
     *            Record实体类
     * @param findField
     *            FindField类型的字段名称
     * @param filterField
     *            FindField类型对应的Filter字段名称
     * @param filterValue
     *            Filter字段的取值
     * @return 主字段最大值+1，类型为BigDecimal
     * @throws ERPException
     *             如果发生任何异常
     */
    public static BigDecimal getNextLineNum(Class<? extends DravedorRecord> tableClass,
                                            String findField, String filterField, String filterValue) {
        // Any exception while building or running the query is wrapped with a generic
        // next-row-number message.
        try {
            if (tableClass == null || findField == null) {
                return BigDecimal.ZERO; // 如果任何一个参数空，则返回0
            }

            // GOTHelper resolves the table from the class; the HQL entity name then comes from
            // MappingUtils applied to that table's name.
            GOT_Table tableEntity = GOTHelper.getTableEntity(tableClass);
            if (tableEntity.isTemporary()) { // 临时表不获取下一行号
                return BigDecimal.ZERO;
            } else {
                // 查询当前结构下主字段的最大值
                QueryHqlObject qho = new QueryHqlObject();
                String hql = null;

                // filterField is formatted into the HQL text while filterValue is bound to
                // :autoFlag. Example with findField LineNum and filterField OrderId: "from
                // <entity> t where t.OrderId=:autoFlag order by LineNum desc", so the first row
                // carries the largest value.
                if (filterField != null) { // 存在过滤条件
                    hql = String.format("from %s t where t.%s=:autoFlag order by %s desc",
                            MappingUtils.getMappingEntityName(tableEntity.getName()), filterField,
                            findField);
                    // 为过滤条件，设置参数的具体值
                    qho.params = new HashMap<String, Object>();
                    qho.params.put("autoFlag", filterValue);
                } else
                    hql = String.format("from %s t order by %s desc",
                            MappingUtils.getMappingEntityName(tableEntity.getName()), findField);

                // 拼装select条件
                hql = "select t." + DatabaseHelper.getFieldName(findField) + " " + hql;

                // 赋查询HQL
                qho.hql = hql;

                // The select clause, built from DatabaseHelper.getFieldName(findField), is
                // prepended after the from and order parts, giving a complete "select ... from ...
                // order by ... desc" query.
                return computeNextLineNum(qho);
            }
        } catch (Exception e) {
            throw new ERPException("获得下一个行号出错", e);
        }
    }

    /**
     * 通过查询HQL对象计算下一个行号
     */
    private static BigDecimal computeNextLineNum(QueryHqlObject qho) {
        // 查询最大行号，没有则取1，否则+1
        BigDecimal lastNum = (BigDecimal) DAOHelper.getFirstResult(qho.hql, qho.params);
        // getFirstResult of the descending query yields the largest value, which is cast to
        // BigDecimal; no rows give null and numbering starts at 1.
        if (lastNum == null) {
            return BigDecimal.ONE;
        }

        // Example: a stored maximum of 12.70 floors to 12 and the method returns 13; a maximum of
        // 0 returns 1.
        lastNum = lastNum.setScale(0, RoundingMode.FLOOR); // 去掉小数部分
        return lastNum.add(BigDecimal.ONE); // 返回最大值的下一个
    }

    /**
     * 获取表字段的类型
     *
     */
    public static DravedorDataType getFieldType(Class<? extends DravedorRecord> tableClass,
                                              String fieldName) {
        // A null class defaults to TypeString instead of failing. fieldName must not be null,
        // since it is tested for a dot before any lookup.
        if (tableClass == null) {
            return DravedorDataType.TypeString;
        }

        // The table lookup goes from class to layered entity name to GOT_Table by name, the same
        // route hasField uses.
        LayeredGOTEntityManager manager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
        String tableName = manager.getEntityName(tableClass);
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
                .getEntityByName(GOT_Table.class, tableName);
        // Dotted names are accepted only when the part before the first dot is a component field,
        // and every component item reports TypeString; e.g. "Dim.Dept" on a component field "Dim"
        // returns TypeString without checking that "Dept" exists.
        if (fieldName.contains(".")) {
            TableField tableField = table.getTableFieldByName(fieldName.substring(0, fieldName.indexOf(".")));
            if (tableField instanceof TableFieldComponent) {
                return DravedorDataType.TypeString;
            } else {
                 throw new ERPException(ERPExceptionType.WARN,
                        String.format("表【%s】字段【%s】类型错误", tableName, fieldName));
            }
        }

        // Unlike getFieldValue, plain names are matched exactly here, with no retry using an
        // upper-case first letter.
        TableField tableField = table.getTableFieldByName(fieldName);
        if (tableField == null) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("【%s】表不存在【%s】字段",table.getName(),fieldName));
        }

        return tableField.getDravedorDataType();
    }

    /**
     * 查看该记录被哪些记录引用，返回一个list，里面包含“表.字段 -> 引用次数”<br />
     *
     * @param record        要查询的记录
     * @param baseFieldName 字段名称
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<String> listRecordRef(DravedorRecord record, String baseFieldName) {
        // A null record, a class without a GOT_Table, or a table that is main table for no data
        // type all give the immutable empty list.
        if (record == null) {
            return Collections.EMPTY_LIST;
        }

        String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
                .getEntityName(record.getClass());
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class,
                tableEntityName);
        if (table == null) {
            return Collections.EMPTY_LIST;
        }

        // Each entry is a string data type whose referenced main field lives in this table; only
        // those whose main field is named baseFieldName are examined.
        List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
        if (dataTypes.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        List<String> result = new ArrayList<String>();
        for (GOT_DataTypeString dataType : dataTypes) {
            TableField mainTableField = dataType.getRefField();
            if (!mainTableField.getName().equals(baseFieldName)) {
                continue;
            }

            TableField dataTypeFilterField = dataType.getRefFilterField();
            // The current value of the main field is the key searched for in other tables; blank
            // values are skipped, so no queries run for them.
            String baseValue = (String) getFieldValue(record, mainTableField.getName());
            if (baseValue == null || "".equals(baseValue)) {
                continue;
            }

            // When the data type has a filter field, its value on this record is read once here
            // and later bound next to the key.
            Object filterFieldValue = null;
            if (dataTypeFilterField != null) {
                filterFieldValue = getFieldValue(record, dataTypeFilterField.getName());
            }

            // The data type itself comes first, followed by its sub data types, so each of them is
            // checked against its own list of referencing fields.
            List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
            subDataTypes.add(dataType);
            subDataTypes.addAll(dataType.getSubDataTypes());
            for (GOT_DataType subDataType : subDataTypes) {

                List<TableField> refTableFields = subDataType.getRefTableFields();
                for (TableField tableField : refTableFields) {
                    QueryHqlObject qho = new QueryHqlObject();
                    // The message starts with the referencing table's label, falling back to its
                    // name when blank; for users in the "admin" group the table name is appended
                    // in parentheses, e.g. "Orders(OrderTable)".
                    String msg = tableField.getTable().getLabel();
                    if (StringUtils.isBlank(tableField.getTable().getLabel())) {
                        msg = tableField.getTable().getName();
                    }

                    if (UserSession.current().getUserGroups().contains("admin")) {
                        msg += "(" + tableField.getTable().getName() + ")";
                    }

                    // Plain fields use the two-parameter query only for the data type itself, not
                    // a sub type, and only when both the data type and the referencing string
                    // field define filter fields; then both filter value and key must match.
                    if (tableField.getDravedorDataType() != DravedorDataType.TypeComponent) { // 不是维度字段
                        if (subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null &&
                                tableField instanceof TableFieldString && ((TableFieldString) tableField)
                                        .getFilterField() != null) { // 字符串字段带过滤字段
                            TableFieldString stringField = (TableFieldString) tableField;
                            qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag1 and " +
                                            "t.%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(stringField.getFilterField()),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", filterFieldValue);
                            qho.params.put("autoFlag2", baseValue);
                        } else {
                            // Otherwise only the key is matched, and only in this case is the
                            // field label appended to the message.
                            qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag", baseValue);
                            msg += "." + tableField.getLabel();
                        }

                    } else { // 维度字段
                        // A component field stores the key in one array item;
                        // getArrayItemByRefDataType picks the item whose data type is the main
                        // data type, which becomes the dotted path t.<component>.<item>.
                        GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
                        DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
                        TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
                        TableField filterField = tableFieldComponent.getFilterField();

                        // When the referencing component field has its own filter field, the
                        // record's filter value is matched against it, and the message shows
                        // "[filter label=value]".
                        if (dataTypeFilterField != null && filterField != null) {
                            qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag1 and " +
                                            "t.%s.%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(filterField),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            // 主键引用字段要使用过滤关联字段的值
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);

                            msg += "." + GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                    tableFieldComponent.getName() + "." + arrayItem.getName()) + "[" +
                                    GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                            filterField.getName()) +
                                    "=" + getFieldValue(record, dataTypeFilterField.getName()) + "]";
                        } else {
                            // Otherwise a sibling array item is searched for the filter: skipping
                            // the key item, the first item whose data type has a main table and
                            // whose referenced field equals the data type's filter field by id and
                            // by table id is taken, as in getFilterFieldDataTypeArrayItem.
                            DataTypeArrayItem filterFieldArrayItem = null;
                            if (dataTypeFilterField != null) {
                                List<DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
                                for (DataTypeArrayItem dataTypeArrayItem : arrayItems) {
                                    if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
                                        continue;
                                    }
                                    GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                                    if (refDataType.hasMainTable()) {
                                        TableField refField = refDataType.getRefField();
                                        if (dataTypeFilterField != null && refField.getId().equals
                                                (dataTypeFilterField.getId()) &&
                                                refField.getTable().getId().equals(dataTypeFilterField
                                                        .getTable().getId())) {
                                            filterFieldArrayItem = dataTypeArrayItem;
                                            break;
                                        }
                                    }
                                }
                            }

                            // With a sibling item found, both items of the same component must
                            // match: the filter item holds the record's filter value and the key
                            // item holds baseValue.
                            if (dataTypeFilterField != null && filterFieldArrayItem != null) {
                                qho.hql = String.format("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1 and "
                                                + "t.%s.%s=:autoFlag2",
                                        MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(tableFieldComponent),
                                        filterFieldArrayItem.getName(),
                                        MappingUtils.getMappingFieldName(tableFieldComponent),
                                        arrayItem.getName());
                                qho.params = new HashMap<String, Object>();
                                qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                                qho.params.put("autoFlag2", baseValue);

                                msg += String.format(".%s[%s=%s]", GOTHelper.getTableFieldLabel(tableField
                                                .getTable().getName(), tableFieldComponent.getName() + "." +
                                                arrayItem.getName()),
                                        GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                                tableFieldComponent.getName() + "." + filterFieldArrayItem.getName
                                                        ()),
                                        getFieldValue(record, dataTypeFilterField.getName()));
                            } else {
                                // With no usable filter information, only the key item of the
                                // component is matched.
                                qho.hql = String.format("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1",
                                        MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(tableFieldComponent),
                                        arrayItem.getName());
                                qho.params = new HashMap<String, Object>();
                                qho.params.put("autoFlag1", baseValue);

                                msg += String.format(".%s", GOTHelper.getTableFieldLabel(tableField.getTable
                                        ().getName(), tableFieldComponent.getName() + "." + arrayItem
                                        .getName()));
                            }
                        }

                    }

                    // 执行查询
                    Long count = (Long) DAOHelper.getUniqueResult(qho.hql, qho.params);
                    // count(t.RecId) is read as a Long; only tables with at least one hit are
                    // listed, e.g. 3 hits give "<message>->引用3次".
                    if (count > 0) {
                        result.add(msg + "->引用" + count + "次");
                    }
                }
            }
        }

        return result;
    }

    /**
     * 查看该记录被哪些记录引用，返回一个list，里面包含“表.字段：值”<br />
     * 并且将主表该字段值修改为新值
     *
     *
     * @param record
     *            要查询的记录
     * @param baseFieldName
     *            字段名称
     * @param newValue 新的字段值
     */
    @SuppressWarnings("unchecked")
    public static List<String> updateRecordRef(DravedorRecord record, String baseFieldName,
                                               String newValue) {
        // Early exits mirror listRecordRef and return the immutable empty list before any
        // transaction begins.
        if (record == null) {
            return Collections.EMPTY_LIST;
        }

        String tableEntityName =
                ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class,
                tableEntityName);
        if (table == null) {
            return Collections.EMPTY_LIST;
        }

        List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
        if (dataTypes.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        List<String> result = new ArrayList<String>();
        // Every reference update and main-field update below runs between this call and the
        // ttscommit at the end of the method.
        DravedorSession.ttsbegin();//合并提交。

        for (GOT_DataTypeString dataType : dataTypes) {
            TableField mainTableField = dataType.getRefField();
            if (!mainTableField.getName().equals(baseFieldName)) {
                continue;
            }

            TableField dataTypeFilterField = dataType.getRefFilterField();
            // baseValue is read from the passed record and reappears as the old value in the final
            // message of this data type.
            String baseValue = (String) getFieldValue(record, mainTableField.getName());
            if (baseValue == null || "".equals(baseValue)) {
                continue;
            }

            Object filterFieldValue = null;
            if (dataTypeFilterField != null) {
                filterFieldValue = getFieldValue(record, dataTypeFilterField.getName());
            }

            // Collects messages from referencing records whose update failed with a non-blank
            // ERPException; it is examined once every sub data type of this data type has been
            // processed.
            StringBuilder errmsgBuilder = new StringBuilder();

            List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
            subDataTypes.add(dataType);
            subDataTypes.addAll(dataType.getSubDataTypes());
            for (GOT_DataType subDataType : subDataTypes) {
                List<TableField> refTableFields = subDataType.getRefTableFields();
                for (TableField tableField : refTableFields) {
                    // 如果是主表字段不处理
                    if (table.getId().equals(tableField.getTable().getId()) && tableField.getName().equals(baseFieldName)) {
                        continue;
                    }

                    // Referencing records are loaded as the table-layer class of the referencing
                    // table, resolved by that table's name.
                    Class tableClass =
                            ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(
                                            LayerClassType.Table,
                                            tableField.getTable().getName());
                    QueryHqlObject qho = new QueryHqlObject();

                    // Unlike listRecordRef, the table label is used without a name fallback or an
                    // admin suffix.
                    String msg = tableField.getTable().getLabel();
                    if (tableField instanceof TableFieldComponent) {
                        GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
                        DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
                        TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
                        TableField filterField = tableFieldComponent.getFilterField();
                        DataTypeArrayItem filterFieldArrayItem = null;

                        // The three component cases follow listRecordRef: filter on the component
                        // field's own filter field, filter on a sibling array item, or key only.
                        // Each selects RecIds instead of counting and then rewrites the key item
                        // on every match.
                        if (filterField != null && dataTypeFilterField != null) {
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 " + "and t" +
                                            ".%s.%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(filterField),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                            // Each matching RecId is loaded with findByRecId and the true flag,
                            // its component item is set to newValue through setFieldValue's dotted
                            // path, and the record is saved with doUpdate.
                            List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                            for (Long recId : recIds) { // 更新每条记录的维度字段
                                try {
                                    DravedorRecord refRecord = DAOHelper.findByRecId(tableClass, recId, true);
                                    setFieldValue(refRecord, tableFieldComponent.getName() + "." +
                                            arrayItem.getName(), newValue);

                                    refRecord.doUpdate(); // 更新数据
                                } catch (ERPException e) {
                                    if (StringUtils.isNotBlank(e.getMessage())) {
                                        logger.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                tableField.getTable().getName(), recId), e);
                                        errmsgBuilder.append(e.getMessage()).append("\n");
                                    } else {
                                        throw new ERPException(ERPExceptionType.WARN,
                                                String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                        tableField.getTable().getName(), recId), e);
                                    }
                                } catch (Throwable e) {
                                    throw new ERPException(ERPExceptionType.WARN,
                                            String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField
                                                    .getTable()
                                                    .getName(), recId), e);
                                }

                            }

                            // 记录替换信息
                            if (recIds.size() > 0) {
                                // Only non-empty updates are reported, e.g. 4 records give
                                // "<label>.<item label>[<filter label>=<value>] ->已替换 4 处".
                                msg += String.format(".%s[%s=%s] ->已替换 %s 处",
                                        GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                                tableFieldComponent.getName() + "." + arrayItem.getName()),
                                        GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                                filterField.getName()),
                                        getFieldValue(record, dataTypeFilterField.getName()),
                                        recIds.size());
                                result.add(msg);
                            }

                        } else if (dataTypeFilterField != null && (filterFieldArrayItem =
                                getFilterFieldDataTypeArrayItem(dataTypeComponent, dataTypeFilterField,
                                        arrayItem)) != null) {
                            // The assignment inside the condition keeps the sibling item from
                            // getFilterFieldDataTypeArrayItem, which supplies the filter path here
                            // and the filter label in the message.
                            qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s" +
                                            ".%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    filterFieldArrayItem.getName(),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                            List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                            for (Long recId : recIds) { // 更新每条记录的维度字段
                                try {
                                    DravedorRecord refRecord = DAOHelper.findByRecId(tableClass, recId, true);
                                    setFieldValue(refRecord, tableFieldComponent.getName() + "." +
                                            arrayItem.getName(), newValue);

                                    refRecord.doUpdate(); // 更新数据
                                } catch (ERPException e) {
                                    if (StringUtils.isNotBlank(e.getMessage())) {
                                        logger.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                tableField.getTable().getName(), recId), e);
                                        errmsgBuilder.append(e.getMessage()).append("\n");
                                    } else {
                                        throw new ERPException(ERPExceptionType.WARN,
                                                String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                        tableField.getTable().getName(), recId), e);
                                    }
                                } catch (Throwable e) {
                                    throw new ERPException(ERPExceptionType.WARN,
                                            String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField
                                                    .getTable()
                                                    .getName(), recId), e);
                                }

                            }

                            // 记录替换信息
                            if (recIds.size() > 0) {
                                msg += String.format(".%s[%s=%s] ->已替换 %s 处",
                                        GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                                tableFieldComponent.getName() + "." + arrayItem.getName()),
                                        GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                                tableFieldComponent.getName() + "." +
                                                        filterFieldArrayItem.getName()),
                                        getFieldValue(record, dataTypeFilterField.getName()),
                                        recIds.size());
                                result.add(msg);
                            }
                        } else {
                            // Key-only case: every record whose component key item equals
                            // baseValue is rewritten.
                            qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", baseValue);
                            List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                            for (Long recId : recIds) { // 更新每条记录的维度字段
                                try {
                                    DravedorRecord refRecord = DAOHelper.findByRecId(tableClass, recId, true);
                                    setFieldValue(refRecord, tableFieldComponent.getName() + "." +
                                            arrayItem.getName(), newValue);

                                    refRecord.doUpdate(); // 更新数据
                                } catch (ERPException e) {
                                    if (StringUtils.isNotBlank(e.getMessage())) {
                                        logger.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                tableField.getTable().getName(), recId), e);
                                        errmsgBuilder.append(e.getMessage()).append("\n");
                                    } else {
                                        throw new ERPException(ERPExceptionType.WARN,
                                                String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                        tableField.getTable().getName(), recId), e);
                                    }
                                } catch (Throwable e) {
                                    throw new ERPException(ERPExceptionType.WARN,
                                            String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField
                                                    .getTable()
                                                    .getName(), recId), e);
                                }
                            }

                            // 记录替换信息
                            if (recIds.size() > 0) {
                                msg += String.format(".%s ->已替换 %s 处",
                                        GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
                                                tableFieldComponent.getName() + "." + arrayItem.getName()),
                                        recIds.size());
                                result.add(msg);
                            }
                        }
                    } else {
                        // Non-component fields use the same two-parameter rule as listRecordRef,
                        // selecting RecIds to update rather than counting.
                        if (subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null &&
                                tableField instanceof TableFieldString && ((TableFieldString) tableField)
                                        .getFilterField() != null) { // 字符串字段带过滤字段
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and " +
                                            "t.%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(((TableFieldString) tableField).getFilterField()),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", filterFieldValue);
                            qho.params.put("autoFlag2", baseValue);
                        } else {
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag", baseValue);
                        }

                        List<Long> recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);

                        for (Long recId : recIds) { // 更新每条记录的引用字段
                            try {
                                DravedorRecord refRecord = DAOHelper.findByRecId(tableClass, recId, true);
                                // The plain field name goes to setFieldValue, which resolves the
                                // setter on the loaded referencing record.
                                setFieldValue(refRecord, tableField.getName(), newValue);
                                refRecord.doUpdate(); // 更新数据
                            } catch (ERPException e) {
                                if (StringUtils.isNotBlank(e.getMessage())) {
                                    logger.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                            tableField.getTable().getName(), recId), e);
                                    errmsgBuilder.append(e.getMessage()).append("\n");
                                } else {
                                    throw new ERPException(ERPExceptionType.WARN,
                                            String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                    tableField.getTable().getName(), recId), e);
                                }
                            } catch (Throwable e) {
                                throw new ERPException(ERPExceptionType.WARN,
                                        String.format("更改记录时发生异常：【表：%s  记录ID：%s】",
                                                tableField.getTable().getName(),
                                                recId), e);
                            }
                        }

                        // 记录替换信息
                        if (recIds.size() > 0) {
                            // Example: 2 updated records append ".<field label>->已替换2处" to the
                            // table label.
                            msg += "." + tableField.getLabel() + "->已替换" + recIds.size() + "处";
                            result.add(msg);
                        }
                    }
                }
            }

            // Collected failures stop the method here, before the main record changes, so the main
            // field is rewritten only when no referencing update of this data type collected an
            // error.
            if (errmsgBuilder.length() > 0) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("更改记录时发生异常：%s",
                        errmsgBuilder.toString().trim()));
            }

            // 记录引用更新完成后，再变更自身主表主字段的值
            Class cls = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(
                    LayerClassType.Table,
                    mainTableField.getTable().getName());
            // The main record is reloaded by the passed record's RecId through the table-layer
            // class of the main field's table, and that reloaded instance is the one updated.
            DravedorRecord mainRecord = DAOHelper.findByRecId(cls, Long.valueOf(record.getRecId()), true);

            // 记录字段的原值
            Object sourceFieldValue = mainRecord.getFieldValue((mainTableField.getName()));

            // 设置字段的新值
            setFieldValue(mainRecord, mainTableField.getName(), newValue);
            // doUpdate saves the new main value; the DataAdjustEvent then carries the main field,
            // the RecId, the old value read just before the change, and newValue.
            mainRecord.doUpdate();

            // 发布数据调整事件，单据的源头字段发生了修改
            ApplicationEventHelper.publishApplicationEvent(new DataAdjustEvent(mainTableField, record.getRecId(),
                    sourceFieldValue, newValue));

            // One message per data type, e.g. "当前记录.<label>->值已修改，从[A01]变更为[B01]".
            String msg = "当前记录." + GOTHelper.getTableFieldLabel(mainTableField.getTable().getName(),
                    mainTableField.getName()) + "->"
                    + "值已修改，从[" + baseValue + "]变更为[" + newValue + "]";
            result.add(msg);
        }
        // Reached after every data type has been handled; it closes the ttsbegin opened before the
        // loop.
        DravedorSession.ttscommit();
        return result;
    }

    /**
     * 获取过滤字段所属维度的另一个ArrayItem
     *
     */
    private static DataTypeArrayItem getFilterFieldDataTypeArrayItem(GOT_DataTypeComponent dataTypeComponent,
                                                                     TableField filterField, DataTypeArrayItem arrayItem) {
        // Returns null for a null component or filter field, or when no sibling item qualifies.
        // arrayItem must not be null, since its id is compared on every iteration.
        if (dataTypeComponent == null || filterField == null) {
            return null;
        }

        List<DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
        DataTypeArrayItem filterFieldArrayItem = null;
        for (DataTypeArrayItem dataTypeArrayItem : arrayItems) {
            // The key item itself is skipped, so only another item of the same component can carry
            // the filter.
            if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
                continue;
            }

            GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
            // Only items whose string data type has a main table are considered; the first whose
            // referenced field equals filterField by id and by owning table id wins, so the order
            // of getArrayItems decides between candidates.
            if (refDataType.hasMainTable()) {
                TableField refField = refDataType.getRefField();
                if (refField.getId().equals(filterField.getId())
                        && refField.getTable().getId().equals(filterField.getTable().getId())) {
                    filterFieldArrayItem = dataTypeArrayItem;
                    break;
                }
            }
        }
        return filterFieldArrayItem;
    }

    /**
     * Throws a WARN ERPException when the record's main-field value is still referenced, and
     * returns silently otherwise. Null records, tables unknown to the GOT model and tables that
     * are main for no data type return at once. Only data types whose DataTypeRelation has
     * validateDelete set are checked, and each reference query stops at its first hit.
     */
    public static void checkRecordRef(DravedorRecord record) {
        if (record == null) {
            return;
        }

        String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
                .getEntityName(record.getClass());
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class,
                tableEntityName);
        if (table == null) {
            return;
        }

        List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
        if (dataTypes.isEmpty()) {
            return;
        }

        for (GOT_DataTypeString dataType : dataTypes) {
            DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
            // Data types without a relation, or whose relation does not ask for delete validation,
            // are skipped.
            if (dataTypeRelation == null || !dataTypeRelation.isValidateDelete()) {
                continue;
            }

            TableField mainTableField = dataType.getRefField();
            // A data type registered as main for this table must name its referenced field; a
            // missing one is reported as a model error.
            if (mainTableField == null) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("【%s】DataType关联主表字段不存在", dataType.getName()));
            }

            TableField dataTypeFilterField = dataType.getRefFilterField();

            // Blank main values are skipped without any query, as in listRecordRef.
            String baseValue = (String) getFieldValue(record, mainTableField.getName());
            if (baseValue == null || "".equals(baseValue)) {
                continue;
            }

            List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
            subDataTypes.add(dataType);
            subDataTypes.addAll(dataType.getSubDataTypes());
            for (GOT_DataType subDataType : subDataTypes) {

                List<TableField> refTableFields = subDataType.getRefTableFields();
                for (TableField tableField : refTableFields) {
                    // The main field itself is skipped when it appears among the referencing
                    // fields, so the key column of this table never counts as a reference to
                    // itself.
                    if (tableField.getTable().getId().equals(table.getId())
                            && tableField.getId().equals(mainTableField.getId())) {
                        continue;
                    }

                    QueryHqlObject qho = new QueryHqlObject();
                    if (tableField instanceof TableFieldComponent) {
                        GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
                        DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
                        TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
                        TableField filterField = tableFieldComponent.getFilterField();
                        DataTypeArrayItem filterFieldArrayItem = null;
                        // A component field's filter field must be String typed; any other type is
                        // reported as a GOT structure error listing table, field and filter field
                        // ids and names.
                        if (filterField != null && filterField.getDravedorDataType() != DravedorDataType.TypeString) {
                            throw new ERPException(ERPExceptionType.ERROR,
                                    String.format("GOT结构错误：表【%s %s】维度字段【%s %s】过滤属性字段【%s %s】非String类型",
                                            tableField.getTable().getId(),
                                            tableField.getTable().getName(),
                                            tableField.getId(),
                                            tableField.getName(),
                                            filterField.getId(),
                                            filterField.getName()
                                    ));
                        }

                        // The three component cases and the two plain cases build the same RecId
                        // queries as updateRecordRef, one query per referencing field.
                        if (filterField != null && dataTypeFilterField != null) {
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 " + "and t" +
                                            ".%s.%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(filterField),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                        } else if (dataTypeFilterField != null && (filterFieldArrayItem =
                                getFilterFieldDataTypeArrayItem(dataTypeComponent, dataTypeFilterField,
                                        arrayItem)) != null) {
                            qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s" +
                                            ".%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    filterFieldArrayItem.getName(),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                        } else {
                            qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableFieldComponent),
                                    arrayItem.getName());
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", baseValue);
                        }
                    } else {
                        if (dataTypeFilterField != null && tableField instanceof TableFieldString && ((TableFieldString) tableField)
                                .getFilterField() != null) { // 字符串字段带过滤字段
                            TableFieldString tableFieldString = (TableFieldString) tableField;
                            TableField filterField = tableFieldString.getFilterField();
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and " +
                                            "t.%s=:autoFlag2",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(filterField),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                        } else {
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag",
                                    MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<String, Object>();
                            qho.params.put("autoFlag", baseValue);
                        }
                    }

                    // For references inside the same table, the record's own RecId is excluded in
                    // the HQL, so a row whose reference holds its own key does not block its
                    // deletion.
                    if (tableField.getTable().getId().equals(table.getId())) { // 同表引用时不计记录自身
                        qho.hql += " and t.RecId<>:autoRecId";
                        qho.params.put("autoRecId", record.getRecId());
                    }
                    // getFirstResult returns one RecId or null; any Long result means a reference
                    // exists.
                    Object obj = DAOHelper.getFirstResult(qho.hql, qho.params);
                    if (obj != null && obj instanceof Long) {
                        long refRecId = ((Long) obj).longValue();
                        // The RecId comparison repeats the HQL exclusion as a second check before
                        // reporting.
                        if (tableField.getTable().getId().equals(table.getId()) && refRecId == record.getRecId()) {
                            continue;
                        }
                        // The message shows the value, the referencing table's label and name, and
                        // the field's label and name.
                        throw new ERPException(ERPExceptionType.WARN,
                                String.format("该数据值(%s)已被引用，不能删除。\n表：%s（%s）\n字段：%s（%s）", baseValue, tableField
                                                .getTable().getLabel(),
                                        tableField.getTable().getName(), tableField.getLabel(), tableField.getName()));
                    }
                }
            }
        }
    }

    /**
     * 生成编号
     *
     */
    public static String fetchNextNumSeq(String numSeqId, DravedorRecord record) {
        // NumSeqManager is obtained from DataAreaHelper, and the record is passed on unchanged.
        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        return manager.fetchNextNumSeq(numSeqId, record);
    }

    /**
     * 生成编号, 使用Record没拿到的情况下调用
     *
     */
    public static String fetchNextNumSeqByMap(String numSeqId, Map<String, Object> map) {
        // Same as fetchNextNumSeq but passes the raw map to the manager's map-based overload.
        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        return manager.fetchNextNumSeq(numSeqId, map);
    }

    /**
     * 释放已经生成的编号。本方法用于当某条记录在生成了编号，并未保存数据时，然后再取消保存时，释放已经生成的编号。
     *
     */
    public static void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId) {
        // A null or empty releaseId returns without calling the manager.
        if (releaseId == null || "".equals(releaseId)) {
            return;
        }

        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        manager.releaseNumSeq(numSeqId, record, releaseId);
    }

    /**
     * 释放已经生成的编号。本方法用于当某条记录在生成了编号，并未保存数据时，然后再取消保存时，释放已经生成的编号。<br />
     * 使用map类型而不是Record，在Record未拿到的情况下使用。
     *
     */
    public static void releaseNumSeqByMap(String numSeqId, Map<String, Object> map, String releaseId) {
        // Same guard as releaseNumSeq, then the map-based release overload.
        if (releaseId == null || "".equals(releaseId)) {
            return;
        }

        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        manager.releaseNumSeq(numSeqId, map, releaseId);
    }

    /**
     * 返回某些数据记录的主键集合
     *
     */
    public static List<Long> getRecIds(List<? extends DravedorRecord> list) {
        // Ids come back in list order, one per record, duplicates kept; a null list yields an
        // empty mutable list.
        List<Long> recIds = new ArrayList<Long>();
        if (list == null) {
            return recIds;
        }
        for (DravedorRecord record : list) {
            recIds.add(record.getRecId());
        }
        return recIds;
    }

    /**
     * 在显示界面前，校验所有字段的存储值和关联值的一致性，并需要校验有使用生效标志的关联引用的相关数据是否启用
     *
     */
    public static void validateRecordFieldRef(DravedorRecord record) {
        // Delegates with validateActive true, so the SysActive flag of related main records is
        // checked as well.
        validateRecordFieldRef(record, true);
    }

    /**
     * 在显示界面前，校验所有字段的存储值和关联值的一致性
     *
     */
    public static void validateRecordFieldRef(DravedorRecord record, boolean validateActive) {
        // Errors for all fields are gathered, one per line, so a single WARN at the end reports
        // every inconsistency instead of stopping at the first.
        StringBuilder errorMsgBuilder = new StringBuilder();

        // The table is resolved by the GOT entity id of the record's class, so record must not be
        // null.
        GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getTable(
                GOTHelper.getEntityId(record.getClass()));
        List<TableField> tableFields = tableNode.getTableFields();
        for (TableField tableField : tableFields) {
            // Fields without an extends entity carry no reference and are skipped along with the
            // two audit fields named here.
            if (!tableField.hasExtends() || "CreatedBy".equals(tableField.getName()) || "ModifiedBy"
                    .equals(tableField.getName())) {// 除去CreatedBy和ModifiedBy字段
                continue;
            }

            GOT_Entity extendsEntity = tableField.getExtendsEntity();
            // For string data types the field value is checked directly; blank values are accepted
            // without a lookup.
            if (extendsEntity instanceof GOT_DataTypeString) {
                String fieldValue = (String) getFieldValue(record, tableField.getName());
                if (StringUtils.isBlank(fieldValue)) {
                    continue;
                }

                GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
                if (dataTypeString.getRefTable() != null && dataTypeString.getRefField() != null) {
                    // When the data type's main table is this table, the field is either the main
                    // field itself, skipped, or refers to it; then a value equal to the record's
                    // own main value passes without a query.
                    if (dataTypeString.getRefTable().getId().equals(tableNode.getId())) {// 主表
                        if (tableField.getId().equals(dataTypeString.getRefField().getId())) {// 是自身主字段，不校验
                            continue;
                        } else {
                            GOT_Table.TableField refField = dataTypeString.getRefField();
                            String value = (String) getFieldValue(record, refField.getName());
                            if (value.equals(fieldValue)) {
                                continue;
                            }
                        }
                    }

                    try {
                        // validateRefValue reports problems only by throwing; the message is
                        // prefixed with the field label and queued.
                        validateRefValue(dataTypeString, fieldValue, null, validateActive);
                    } catch (ERPException e) {
                        errorMsgBuilder.append(String.format("字段【%s】%s", tableField.getLabel(), e.getMessage())).append
                                (System.getProperty("line.separator"));
                    }
                }
            } else if (extendsEntity instanceof GOT_DataTypeComponent) {
                // Component fields are checked item by item through the dotted path
                // "<field>.<item>".
                TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
                GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) extendsEntity;
                List<DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
                for (DataTypeArrayItem dataTypeArrayItem : arrayItems) {
                    String fieldValue = (String) getFieldValue(record, String.format("%s.%s", tableFieldComponent
                            .getName(), dataTypeArrayItem.getName()));
                    if (StringUtils.isBlank(fieldValue)) {
                        continue;
                    }

                    GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                    if (refDataType.getRefTable() != null && refDataType.getRefField() != null) {
                        // Items whose data type refers to this same table, and items whose data
                        // type has no DataTypeRelation, are not validated.
                        if (refDataType.getRefTable().getId().equals(tableNode.getId())) { // 主表
                            continue;
                        }

                        if (refDataType.getDataTypeRelation() == null) { // 没有DataTypeRelation不是Relation类型
                            continue;
                        }

                        Object filterFieldValue = null;
                        // The item's filter value comes from the component field's own filter
                        // field when it has one; otherwise from the first sibling item with a
                        // relation and a main table whose data type is the one the item's ref
                        // filter field extends.
                        if (refDataType.getRefFilterField() != null) {
                            GOT_Table.TableField refFilterField = refDataType.getRefFilterField();
                            if (tableFieldComponent.getFilterField() == null) {
                                for (DataTypeArrayItem arrayItem : arrayItems) {
                                    if (arrayItem.getId().equals(dataTypeArrayItem.getId())) {
                                        continue;
                                    }
                                    GOT_DataTypeString dataType = arrayItem.getRefDataType();
                                    if (dataType.getDataTypeRelation() == null) { // 非Relation类型
                                        continue;
                                    }

                                    if (dataType.getRefTable() == null) { // 没有关联主表
                                        continue;
                                    }

                                    if (refFilterField.hasExtends() && refFilterField.getExtendsEntity().getId()
                                            .equals(dataType.getId())) {
                                        // The sibling value is read through the dotted path on the
                                        // same component field, e.g. "Dim.Company".
                                        filterFieldValue = getFieldValue(record, String
                                                .format("%s.%s", tableField.getName(), arrayItem.getName()));
                                        break;
                                    }
                                }
                            } else {
                                filterFieldValue = getFieldValue(record, tableFieldComponent.getFilterField().getName());
                            }
                        }

                        try {
                            // filterFieldValue stays null when no filter applies, and
                            // validateRefValue then looks up the key alone.
                            validateRefValue(refDataType, fieldValue, filterFieldValue, validateActive);
                        } catch (ERPException e) {
                            errorMsgBuilder.append(String.format("字段【%s.%s】%s", tableField.getLabel(),
                                    refDataType.getLabel(), e.getMessage())).append(System.getProperty
                                    ("line.separator"));
                        }
                    }
                }
            }
        }

        // Combined report, prefixed with the table label and a line separator.
        if (errorMsgBuilder.length() > 0) {
            throw new ERPException(ERPExceptionType.WARN,
                    String.format("表【%s】记录字段关联数据错误：%s%s", tableNode.getLabel(),
                            System.getProperty("line.separator"),
                            errorMsgBuilder.toString()));
        }
    }

    /**
     * 校验数据值在关联主表中存在且一致，需要时校验关联记录是否启用
     */
    private static void validateRefValue(GOT_DataTypeString dataTypeString, Object value, Object filterValue,
                                         boolean validateActive) {
        // Returns without querying when a relation exists and does not request delete validation;
        // a data type with no relation is still checked.
        if (dataTypeString.getDataTypeRelation() != null && !dataTypeString.getDataTypeRelation().isValidateDelete()) {
            return;
        }

        TableField refField = dataTypeString.getRefField();
        List fieldValues = null;
        // The filtered lookup runs only when the data type has a ref filter field and a filter
        // value was supplied; positional parameters are bound in the order filter value, key
        // value.
        if (dataTypeString.getRefFilterField() != null && filterValue != null) {
            TableField refFilterField = dataTypeString.getRefFilterField();
            String hql = String.format("select t.%s from %s t where t.%s=? and t.%s=?", MappingUtils
                            .getMappingFieldName(refField),
                    MappingUtils.getMappingEntityName(refField.getTable().getName()),
                    MappingUtils.getMappingFieldName(refFilterField), MappingUtils.getMappingFieldName(refField));
            fieldValues = DAOHelper.getPropertiesList(hql, new Object[]{filterValue, value});
        } else {
            String hql = String.format("select t.%s from %s t where t.%s=?", MappingUtils.getMappingFieldName(refField),
                    MappingUtils.getMappingEntityName(refField.getTable().getName()),
                    MappingUtils.getMappingFieldName(refField));
            fieldValues = DAOHelper.getPropertiesList(hql, new Object[]{value});
        }

        // No matching main value fails, naming the filter label and value when the filtered lookup
        // ran.
        if (fieldValues == null || fieldValues.isEmpty()) {
            if (dataTypeString.getRefFilterField() != null && filterValue != null) {
                throw new ERPException(String.format("数据【%s】关联主表记录不存在，%s=%s", value, dataTypeString.getRefFilterField()
                        .getLabel(), filterValue));
            } else {
                throw new ERPException(String.format("数据【%s】关联主表记录不存在", value));
            }
        }

        // Only a single match is compared and, when requested, checked for activity; with two or
        // more matches the method returns without further checks.
        if (fieldValues.size() == 1) {
            // The comparison uses equals, so if the query returns, say, "A01" for the value "a01",
            // the check fails as inconsistent.
            if (!value.equals(fieldValues.get(0))) {
                throw new ERPException(String.format("数据【%s】与关联主表记录值【%s】不一致", value, fieldValues.get(0)));
            }

            // The active check needs both the data type's filter-SysActive flag and
            // validateActive, and the related table must have a boolean SysActive field whose
            // extends entity id equals the fixed id below.
            if (dataTypeString.getFilterSysActive() && validateActive) {
                TableField sysActiveTableField = refField.getTable().getTableFieldByName("SysActive");
                if (sysActiveTableField != null && sysActiveTableField instanceof TableFieldBoolean && sysActiveTableField
                        .hasExtends() && sysActiveTableField.getExtendsEntity().getId().equals("20000015")) {
                    boolean sysActive = false;
                    if (dataTypeString.getRefFilterField() != null && filterValue != null) {
                        TableField refFilterField = dataTypeString.getRefFilterField();
                        String hql = String.format("select t.SysActive from %s t where t.%s=? and t.%s=?",
                                MappingUtils.getMappingEntityName(refField.getTable().getName()),
                                MappingUtils.getMappingFieldName(refFilterField), MappingUtils.getMappingFieldName(refField));
                        // The result of getUniqueResult is cast to Boolean and unboxed; the same
                        // filter or no-filter choice as the lookup above decides the query.
                        sysActive = (Boolean) DAOHelper.getUniqueResult(hql, new Object[]{filterValue, value});
                    } else {
                        String hql = String.format("select t.SysActive from %s t where t.%s=?",
                                MappingUtils.getMappingEntityName(refField.getTable().getName()),
                                MappingUtils.getMappingFieldName(refField));
                        sysActive = (Boolean) DAOHelper.getUniqueResult(hql, new Object[]{value});
                    }

                    // An inactive related record fails with a not-enabled message.
                    if (!sysActive) {
                        throw new ERPException(String.format("数据【%s】关联主表记录未启用", value));
                    }
                }
            }
        }
    }

}
