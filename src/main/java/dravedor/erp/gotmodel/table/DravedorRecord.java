/*
 * Gives every generated table class its record id and version, model-driven initialisation, Map
 * conversion in both directions, and per-type doFormat_ helpers. init and cast look up the
 * GOT_Table entity, which is cached in tableEntity. They walk its fields in model order and pass
 * each value through convert before invoking the reflected setter. insert, update and delete hand
 * the record to DAOHelper's batch methods as a one-element list. doCloseFieldFormat and
 * doOpenFieldFormat bracket loading, during which each doFormat_ method returns its input
 * untouched.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.DravedorRecordEnhancer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 表记录基类：GOT模型中Table实体对应的Java类(layers.&lt;层&gt;.tables.&lt;表名&gt;)均继承本类。<br/>
 * 记录在当前数据区的DravedorSession中新增、更新、删除；字段赋值时按表模型格式化(字符串长度、小数位、空日期)。
 */
public abstract class DravedorRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 记录主键 */
	private long recId;
	/** 记录版本(乐观锁，每次更新加1；castRecord中未保存的记录为-1) */
	private int recVersion;
	/** 关闭字段格式化(从数据库加载或不经格式转换时) */
	private transient boolean fieldFormatClosed;
	/**
	 * Cached GOT_Table lookup; transient, so after deserialization it is null and findTableEntity
	 * resolves it again.
	 */
	private transient GOT_Table tableEntity;

	public long getRecId() {
		return recId;
	}

	public void setRecId(long recId) {
		this.recId = recId;
	}

	public int getRecVersion() {
		return recVersion;
	}

	public void setRecVersion(int recVersion) {
		this.recVersion = recVersion;
	}

	/**
	 * 初始化记录：各字段取模型的默认值，没有默认值时取该类型的空值
	 */
	public void init() {
		// Throws ERPException when the class has no Table entity in the model.
		GOT_Table table = requireTableEntity();
		for (TableField field : table.getTableFields()) {
			// Component fields are skipped here; cast sets their items through dotted names
			// field.item instead.
			if (field instanceof TableFieldComponent) {
				continue;
			}
			// Fields without a matching setter on this class are silently left alone.
			Method setter = ReflectUtils.getRecordSetterMethod(this, field.getName());
			if (setter == null) {
				continue;
			}
			// Only complex fields carry a model default; an empty default becomes null, which
			// convert turns into the type's empty value (0, false or null).
			String defaultValue = field instanceof TableFieldComplex ? ((TableFieldComplex) field).getDefaultValue() : null;
			invokeSetter(setter, field, StringUtils.isEmpty(defaultValue) ? null : defaultValue);
		}
	}

	/**
	 * 在当前数据区的会话中新增本记录(未分配主键时由映射的主键生成器分配，新记录版本为0)，可由表类重写
	 */
	public void insert() {
		// Wraps the record in a one-element list so single and batch inserts take the same path.
		DAOHelper.batchInsertRecords(Collections.singletonList(this));
	}

	/** 更新记录，可由表类重写 */
	public void update() {
		// A table class that overrides update can still reach the stored behaviour by calling
		// doUpdate.
		doUpdate();
	}

	/** 在当前数据区的会话中删除本记录，可由表类重写 */
	public void delete() {
		DAOHelper.batchDeleteRecords(Collections.singletonList(this));
	}

	/**
	 * 在当前数据区的会话中更新本记录
	 */
	public void doUpdate() {
		DAOHelper.batchUpdateRecords(Collections.singletonList(this));
	}

	/**
	 * 关闭字段格式化：此后setter按原值保存(数据库加载记录时使用)
	 */
	protected void doCloseFieldFormat() {
		// Must be paired with doOpenFieldFormat; while closed, every doFormat_ method returns its
		// argument unchanged, nulls included.
		this.fieldFormatClosed = true;
	}

	/** 打开字段格式化(数据库加载的记录填充完成后) */
	protected void doOpenFieldFormat() {
		this.fieldFormatClosed = false;
	}

	/**
	 * 本记录类对应的GOT表实体，不存在返回null
	 */
	public GOT_Table findTableEntity() {
		if (tableEntity == null) {
			// The entity name is resolved from the class returned by
			// DravedorRecordEnhancer.getActualClass, not from getClass() directly.
			Class<?> actualClass = DravedorRecordEnhancer.getActualClass(getClass());
			String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(actualClass);
			// A null result is not cached, so a missing entity is looked up again on every call.
			tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
		}
		return tableEntity;
	}

	private GOT_Table requireTableEntity() {
		GOT_Table table = findTableEntity();
		if (table == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体", getClass().getName()));
		}
		return table;
	}

	/**
	 * Returns null when the entity is missing, so doFormat_String and doFormat_Decimal skip length
	 * and scale rules instead of throwing.
	 */
	private TableField findTableField(String fieldName) {
		GOT_Table table = findTableEntity();
		return table == null ? null : table.getTableFieldByName(fieldName);
	}

	/**
	 * Both accessors delegate to DravedorRecordHelper, which cast and castToMap also use for
	 * dotted component paths.
	 */
	public Object getFieldValue(String fieldName) {
		return DravedorRecordHelper.getFieldValue(this, fieldName);
	}

	public void setFieldValue(String fieldName, Object value) {
		DravedorRecordHelper.setFieldValue(this, fieldName, value);
	}

	/**
	 * 由Map(字段名->值，值可为字符串)给记录字段赋值；维度字段的值为维度项名->值的Map。
	 * 键为recVersion时赋记录版本。
	 */
	@SuppressWarnings("unchecked")
	public void cast(Map<String, Object> map) {
		GOT_Table table = requireTableEntity();
		Object version = map.get("recVersion");
		// A blank or absent recVersion keeps the current version; a non-numeric one throws
		// NumberFormatException from parseInt.
		if (version != null && StringUtils.isNotBlank(version.toString())) {
			this.recVersion = Integer.parseInt(version.toString());
		}
		for (TableField field : table.getTableFields()) {
			// Keys are matched through findKey, so "CustName" in the map fills field custName;
			// fields with no key keep their value.
			String key = findKey(map, field.getName());
			if (key == null) {
				continue;
			}
			Object value = map.get(key);
			// A component value must itself be a Map of item name to value; any other value is
			// ignored.
			if (field instanceof TableFieldComponent) {
				if (value instanceof Map) {
					for (Map.Entry<String, Object> item : ((Map<String, Object>) value).entrySet()) {
						DravedorRecordHelper.setFieldValue(this, field.getName() + "." + item.getKey(), item.getValue());
					}
				}
				continue;
			}
			Method setter = ReflectUtils.getRecordSetterMethod(this, field.getName());
			if (setter != null) {
				invokeSetter(setter, field, value);
			}
		}
	}

	/** 找到Map中与字段名对应的键(首字母大小写不敏感)，没有返回null */
	static String findKey(Map<String, Object> map, String fieldName) {
		// An exact key wins; otherwise the first key in map iteration order whose uncapitalized
		// form equals the uncapitalized field name is used. Only the first letter is
		// case-insensitive: "CUSTNAME" does not match custName.
		if (map.containsKey(fieldName)) {
			return fieldName;
		}
		for (String key : map.keySet()) {
			if (key != null && StringUtils.uncapitalize(key).equals(StringUtils.uncapitalize(fieldName))) {
				return key;
			}
		}
		return null;
	}

	private void invokeSetter(Method setter, TableField field, Object value) {
		try {
			// Any conversion or reflection failure, including bad number or date text, is rethrown
			// as a WARN ERPException naming the class, field and value.
			setter.invoke(this, convert(setter.getParameterTypes()[0], value));
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("设置【%s】表【%s】字段值【%s】出错",
					getClass().getSimpleName(), field.getName(), value), e);
		}
	}

	/** 把值转换成setter的参数类型，空值转换为该类型的空值(由setter再格式化) */
	private static Object convert(Class<?> type, Object value) {
		// Values already of a non-primitive target type pass through; primitive targets always go
		// through the conversions below.
		if (value != null && !type.isPrimitive() && type.isInstance(value)) {
			return value;
		}
		// Conversions work on trimmed text, with null treated as empty.
		String text = value == null ? "" : value.toString().trim();
		if (type == String.class) {
			// Strings keep their original untrimmed text; null stays null.
			return value == null ? null : value.toString();
		} else if (type == long.class || type == Long.class) {
			// Integers go through BigDecimal, so decimal text is accepted and truncated: "12.7"
			// gives 12L, and empty text gives 0.
			return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
		} else if (type == int.class || type == Integer.class) {
			return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
		} else if (type == BigDecimal.class) {
			// Empty text gives null rather than zero, unlike the integer types.
			return text.isEmpty() ? null : new BigDecimal(text);
		} else if (type == boolean.class || type == Boolean.class) {
			// Only "true" in any case or "1" give true; everything else, null included, gives
			// false.
			return "true".equalsIgnoreCase(text) || "1".equals(text);
		} else if (type == Date.class) {
			// Any java.util.Date, Timestamp included, is rebuilt from its millisecond value;
			// non-empty text is parsed by SysDateHelper.valueOf.
			return value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime())
					: text.isEmpty() ? null : SysDateHelper.valueOf(text);
		} else if (type == Time.class) {
			return value instanceof java.util.Date ? new Time(((java.util.Date) value).getTime())
					: text.isEmpty() ? null : SysTimeHelper.valueOf(text);
		} else if (type == Timestamp.class) {
			return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
					: text.isEmpty() ? null : Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
		} else if (type == byte[].class) {
			// Binary fields arrive as Base64 text; invalid Base64 throws and is wrapped by
			// invokeSetter.
			return text.isEmpty() ? null : Base64.getDecoder().decode(text);
		}
		// Other types are handed over as they are and may fail in setter.invoke.
		return value;
	}

	/**
	 * 记录转换成Map：recId、recVersion及各字段值，维度字段为维度项名->值的Map
	 */
	public Map<String, Object> castToMap() {
		GOT_Table table = requireTableEntity();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// recId and recVersion come first, then model fields in order; cast reads these keys back
		// except recId, which it ignores.
		map.put("recId", this.recId);
		map.put("recVersion", this.recVersion);
		for (TableField field : table.getTableFields()) {
			// Fields without a getter are omitted, component fields included.
			if (ReflectUtils.getRecordGetterMethod(this, field.getName()) == null) {
				continue;
			}
			if (field instanceof TableFieldComponent) {
				Map<String, Object> items = new LinkedHashMap<String, Object>();
				// Component items are read one by one through dotted names, giving the nested Map
				// shape that cast expects.
				for (DataTypeArrayItem item : ((TableFieldComponent) field).getDataTypeArrayItems()) {
					items.put(item.getName(), DravedorRecordHelper.getFieldValue(this, field.getName() + "." + item.getName()));
				}
				map.put(field.getName(), items);
			} else {
				map.put(field.getName(), DravedorRecordHelper.getFieldValue(this, field.getName()));
			}
		}
		return map;
	}

	/** 字符串字段格式化：空值为空串，超过字段长度截断 */
	public String doFormat_String(String fieldName, String value) {
		if (fieldFormatClosed) {
			return value;
		}
		// Null becomes the empty string even when the field is not in the model.
		String text = value == null ? "" : value;
		TableField field = findTableField(fieldName);
		if (field instanceof TableFieldString) {
			int size = ((TableFieldString) field).getStringSize();
			// A size of 0 or less means no limit; with size 5, "ABCDEFG" is cut to "ABCDE".
			if (size > 0 && text.length() > size) {
				text = text.substring(0, size);
			}
		}
		return text;
	}

	/** 小数字段格式化：空值为0，按字段小数位和舍入方式取值 */
	public BigDecimal doFormat_Decimal(String fieldName, BigDecimal value) {
		if (fieldFormatClosed) {
			return value;
		}
		// Null becomes zero before scaling, so a decimal never comes back null while formatting is
		// open.
		BigDecimal number = value == null ? BigDecimal.ZERO : value;
		TableField field = findTableField(fieldName);
		if (field instanceof TableFieldDecimal) {
			TableFieldDecimal decimalField = (TableFieldDecimal) field;
			int decimals = decimalField.getNumOfDecimals();
			// Negative decimal counts skip rescaling; with 2 decimals and a half-up rounding mode,
			// 1.005 becomes 1.01.
			if (decimals >= 0) {
				number = number.setScale(decimals, decimalField.getRoundOff().getRoundingMode());
			}
		}
		return number;
	}

	/** 日期字段格式化：空值及1900-01-01为空日期 */
	public Date doFormat_Date(Date value) {
		if (fieldFormatClosed) {
			return value;
		}
		// Null, or any date on the sentinel day, is replaced by the shared dateNull() instance.
		return SysDateHelper.isNull(value) ? SysDateHelper.dateNull() : value;
	}

	/** 时间字段格式化：空值为空时间 */
	public Time doFormat_Time(Time value) {
		if (fieldFormatClosed) {
			return value;
		}
		// Null becomes the shared timeNull() instance; other values are kept as given.
		return value == null ? SysTimeHelper.timeNull() : value;
	}

	/** 日期时间字段格式化：空值为空日期时间 */
	public Timestamp doFormat_DateTime(Timestamp value) {
		if (fieldFormatClosed) {
			return value;
		}
		return value == null ? SysDateTimeHelper.dateTimeNull() : value;
	}

	/** 二进制字段格式化：空值为空数组 */
	public byte[] doFormat_Blob(byte[] value) {
		if (fieldFormatClosed) {
			return value;
		}
		// A new empty array is made per call, so unlike the date types the empty value is not
		// shared.
		return value == null ? new byte[0] : value;
	}

	/** 长文本字段格式化：空值为空串 */
	public String doFormat_Clob(String value) {
		if (fieldFormatClosed) {
			return value;
		}
		return value == null ? "" : value;
	}
}
