/*
 * Turns a GOT table model into a Hibernate hbm XML mapping string, and supplies the entity and
 * property names used in it. buildMapping first gathers every index that touches a column. It then
 * writes the class header, the RecId identifier, the RecVersion version, and one property or
 * component for each remaining field, and records each Java class it references in the caller's
 * map. The private helpers choose column types, default string lengths and index attributes.
 * RecIdGenerator is the id generator named in every mapping; it keeps a record's own positive
 * RecId and moves the shared increment counter past it.
 */
package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.hibernate.tuple.DravedorRecordTuplizer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IncrementGenerator;
import org.hibernate.id.IntegralDataTypeHolder;
import org.springframework.util.ReflectionUtils;

/**
 * GOT表与Hibernate映射：实体名、属性名，以及由表生成hbm映射
 */
public class MappingUtils {

	/**
	 * Used as both property and column name for the id and version elements, and compared
	 * case-insensitively so that table fields with these names are not mapped twice.
	 */
	public static final String RECID = "RecId";
	public static final String RECVERSION = "RecVersion";

	/** 表名对应的映射实体名(目录.目录.表 => 目录_目录$表) */
	public static String getMappingEntityName(String tableName) {
		return DatabaseHelper.getFieldName(tableName);
	}

	/** 表字段对应的映射属性名 */
	public static String getMappingFieldName(TableField tableField) {
		return DatabaseHelper.getFieldName(tableField.getName());
	}

	/**
	 * 生成表的hbm映射，用到的类(实体类、维度类)加入classes(类名->类)
	 */
	public static String buildMapping(GOT_Table table, Class<?> entityClass, Map<String, Class<?>> classes) {
		// The entity class is registered first, so the map holds it even when the table has no
		// component fields.
		classes.put(entityClass.getName(), entityClass);
		// 属性(维度项为属性.项)->(index或unique-key->索引名列表)
		Map<String, Map<String, String>> indexes = new HashMap<String, Map<String, String>>();
		// Indexes are collected before any XML is written, because each property needs every index
		// naming it at once. Example: field Code in unique index IdxA and in ordinary indexes IdxB
		// then IdxC gives {index=IdxB,IdxC, unique-key=IdxA}; the TreeMap keeps index ahead of
		// unique-key, so the output order is stable.
		for (GOT_Table.TableIndex tableIndex : table.getTableIndexes()) {
			for (GOT_Table.TableIndex.TableIndexItem item : tableIndex.getIndexItems()) {
				TableField field = item.getRefTableField();
				// Index items whose referenced field does not resolve are skipped rather than
				// failing the mapping.
				if (field != null) {
					// A component item gets the key Field.Item, which matches the lookup made when
					// the component's properties are written.
					String key = getMappingFieldName(field) + (item.getArrayItem() == null ? "" : "." + item.getArrayItem());
					indexes.computeIfAbsent(key, k -> new TreeMap<String, String>()).merge(tableIndex.isUnique() ? "unique-key" : "index",
							tableIndex.getName(), (names, name) -> names + "," + name);
				}
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE hibernate-mapping PUBLIC "
				+ "\"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">\n");
		xml.append("<hibernate-mapping default-access=\"property\">\n");
		xml.append(String.format("<class entity-name=\"%s\" name=\"%s\" table=\"`%s`\" lazy=\"false\">\n",
				getMappingEntityName(table.getName()), entityClass.getName(), table.getDBTableName()));
		xml.append(String.format("<tuplizer entity-mode=\"pojo\" class=\"%s\"/>\n", DravedorRecordTuplizer.class.getName()));
		// The version element makes RecVersion Hibernate's optimistic-lock counter.
		xml.append(String.format("<id name=\"%s\" column=\"`%s`\" type=\"long\"><generator class=\"%s\"/></id>\n", RECID, RECID,
				RecIdGenerator.class.getName()));
		xml.append(String.format("<version name=\"%s\" column=\"`%s`\" type=\"integer\"/>\n", RECVERSION, RECVERSION));
		for (TableField field : table.getTableFields()) {
			String name = getMappingFieldName(field);
			// Skips fields already mapped as id or version, since a second property with the same
			// name would clash.
			if (RECID.equalsIgnoreCase(name) || RECVERSION.equalsIgnoreCase(name)) {
				continue;
			}
			if (field.getDravedorDataType() == DravedorDataType.TypeComponent) {
				// The component's class is resolved from the extended entity's id and added to
				// classes, so the caller can register it as well.
				Class<?> componentClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(field.getExtendsEntityId());
				classes.put(componentClass.getName(), componentClass);
				xml.append(String.format("<component name=\"%s\" class=\"%s\">\n", name, componentClass.getName()));
				for (GOT_DataTypeComponent.DataTypeArrayItem item : ((GOT_DataTypeComponent) field.getExtendsEntity()).getArrayItems()) {
					// Each array item becomes a string column named from the DB field name and the
					// item, for example Addr and City give Addr_City, while its indexes are looked
					// up under mappingName.City.
					xml.append(String.format("<property name=\"%s\" column=\"`%s_%s`\" type=\"string\" length=\"%s\"%s/>\n", item.getName(),
							field.getDBFieldName(), item.getName(), stringLength(item.getRefDataType().getStringSize()),
							indexAttributes(indexes.get(name + "." + item.getName()))));
				}
				xml.append("</component>\n");
			} else {
				// indexAttributes supplies its own leading space, so the two attribute strings are
				// joined directly.
				xml.append(String.format("<property name=\"%s\" column=\"`%s`\" %s%s/>\n", name, field.getDBFieldName(), typeAttributes(field),
						indexAttributes(indexes.get(name))));
			}
		}
		xml.append("</class>\n</hibernate-mapping>\n");
		return xml.toString();
	}

	private static String typeAttributes(TableField field) {
		switch (field.getDravedorDataType()) {
		case TypeString:
			return String.format("type=\"string\" length=\"%s\"", stringLength(((TableFieldString) field).getStringSize()));
		case TypeDecimal:
			// Precision is fixed at 32 digits and only the scale comes from the field, so 2
			// decimals gives scale 2.
			return String.format("type=\"big_decimal\" precision=\"32\" scale=\"%s\"", ((TableFieldDecimal) field).getNumOfDecimals());
		case TypeClob:
			return "type=\"text\"";
		case TypeBlob:
			// The length is Integer.MAX_VALUE, the largest value an int length can express.
			return "type=\"binary\" length=\"2147483647\"";
		default:
			return String.format("type=\"%s\"", field.getDravedorDataType().getJavaType().getName());
		}
	}

	private static int stringLength(int stringSize) {
		// A size that is not positive falls back to 255: 0 gives 255, while 40 stays 40.
		return stringSize > 0 ? stringSize : 255;
	}

	/**
	 * Returns an empty string for null; otherwise it writes one attribute per entry, each with a
	 * leading space, for example  index="IdxB,IdxC".
	 */
	private static String indexAttributes(Map<String, String> indexes) {
		StringBuilder attributes = new StringBuilder();
		if (indexes != null) {
			indexes.forEach((attribute, names) -> attributes.append(String.format(" %s=\"%s\"", attribute, names)));
		}
		return attributes.toString();
	}

	/**
	 * 记录主键生成：记录已有RecId(大于0)时使用之，递增计数不大于它时从其后继续；否则取表中最大值递增
	 */
	public static class RecIdGenerator extends IncrementGenerator {
		/** IncrementGenerator中下一个要生成的值 */
		private static final Field previousValueHolder = ReflectionUtils.findField(IncrementGenerator.class, "previousValueHolder");

		static {
			// The superclass field is private, so it is made accessible once when the class loads.
			ReflectionUtils.makeAccessible(previousValueHolder);
		}

		/**
		 * Synchronized because every call on this generator reads and moves the same superclass
		 * counter.
		 */
		@Override
		public synchronized Serializable generate(SessionImplementor session, Object object) throws HibernateException {
			// Only a DravedorRecord with a RecId above 0 keeps its id; zero, a negative id or any
			// other object uses the superclass increment.
			if (object instanceof DravedorRecord && ((DravedorRecord) object).getRecId() > 0) {
				long recId = ((DravedorRecord) object).getRecId();
				IntegralDataTypeHolder nextValue = (IntegralDataTypeHolder) ReflectionUtils.getField(previousValueHolder, this);
				// If the counter exists and is not above recId, it moves to recId + 1. For
				// example, a counter of 10 and RecId 15 sets it to 16, so 15 is never generated
				// again. A null counter is left alone.
				if (nextValue != null && !nextValue.gt(recId)) {
					nextValue.initialize(recId + 1);
				}
				return recId;
			}
			return super.generate(session, object);
		}
	}
}
