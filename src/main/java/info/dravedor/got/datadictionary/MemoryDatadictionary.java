/*
 * Builds Table definitions from XML documents held in three collections: enum names, DataType
 * elements and Table elements, each keyed by the root's name attribute. readerTable turns each
 * Field of a table element into a column, resolving its type through built-in types, then enums,
 * then data types. Types are resolved only inside readerTable, so documents can be added in any
 * order as long as all are in first.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 内存中的数据字典，由XML文档构成：
 * <pre>
 * &lt;Enum name="X"&gt;&lt;Item name="A" value="0"/&gt;&lt;/Enum&gt;
 * &lt;DataType name="UserId" type="String" size="50"/&gt;
 * &lt;Table name="T"&gt;&lt;Field name="recId" type="Long" autoIncrement="true"/&gt;&lt;Field name="userId" type="UserId"/&gt;&lt;/Table&gt;
 * </pre>
 * 字段类型为基本类型(String、Memo、Int、Long、Decimal、Boolean、Date、Time)、数据类型名或枚举名(存为int)。
 */
public class MemoryDatadictionary implements Datadictionary {

	private final Set<String> enums = new HashSet<String>();

	/**
	 * A later document with the same name replaces the earlier one.
	 */
	private final Map<String, Element> dataTypes = new HashMap<String, Element>();

	private final Map<String, Element> tables = new HashMap<String, Element>();

	public void addEnumDocuments(String[] xmlTexts) {
		for (String xmlText : xmlTexts) {
			enums.add(parse(xmlText).attributeValue("name"));
		}
	}

	public void addDataTypeDocuments(String[] xmlTexts) {
		for (String xmlText : xmlTexts) {
			Element root = parse(xmlText);
			dataTypes.put(root.attributeValue("name"), root);
		}
	}

	public void addTableDocuments(String[] xmlTexts) {
		for (String xmlText : xmlTexts) {
			Element root = parse(xmlText);
			tables.put(root.attributeValue("name"), root);
		}
	}

	@Override
	public Table readerTable(String tableName) {
		Element tableElement = tables.get(tableName);
		if (tableElement == null) {
			throw new IllegalArgumentException(String.format("数据字典中没有表%s", tableName));
		}
		Table table = new Table(tableName);
		for (Element fieldElement : tableElement.elements("Field")) {
			// elements("Field") takes only direct children, in document order, which becomes the
			// column order. Boolean.parseBoolean gives false for a missing attribute, so only the
			// text true (in any case) marks a field auto-increment.
			table.getFields().add(new Table.Field(fieldElement.attributeValue("name"), sqlType(fieldElement),
					Boolean.parseBoolean(fieldElement.attributeValue("autoIncrement"))));
		}
		return table;
	}

	private String sqlType(Element element) {
		String type = element.attributeValue("type");
		// A Field without a type attribute gives null here, and a switch on a null String throws
		// NullPointerException.
		switch (type) {
		case "String":
			// For example, size 50 gives varchar(50), and no size gives varchar(255).
			return String.format("varchar(%s)", attribute(element, "size", "255"));
		case "Memo":
			return "longtext";
		case "Int":
			return "int";
		case "Long":
			return "bigint";
		case "Decimal":
			// The defaults give decimal(32,6); precision 18 with scale 2 gives decimal(18,2).
			return String.format("decimal(%s,%s)", attribute(element, "precision", "32"), attribute(element, "scale", "6"));
		case "Boolean":
			return "tinyint(1)";
		case "Date":
			return "date";
		case "Time":
			return "time";
		default:
			// Enums are checked before data types, so a name defined as both resolves to int.
			if (enums.contains(type)) {
				return "int";
			}
			Element dataType = dataTypes.get(type);
			if (dataType == null) {
				throw new IllegalArgumentException(String.format("字段%s的类型%s未定义", element.attributeValue("name"), type));
			}
			// Recurses with the DataType element, so that element's own type, size, precision and
			// scale apply and any size on the field itself is ignored. For example, a userId field
			// of type UserId, defined as a String of size 50, gives varchar(50).
			return sqlType(dataType);
		}
	}

	private static String attribute(Element element, String name, String defaultValue) {
		String value = element.attributeValue(name);
		return value == null ? defaultValue : value;
	}

	private static Element parse(String xmlText) {
		try {
			Document document = DocumentHelper.parseText(xmlText);
			return document.getRootElement();
		} catch (DocumentException e) {
			throw new IllegalArgumentException("数据字典文档格式错误", e);
		}
	}
}
