/*
 * Looks up a Table definition by name; MemoryDatadictionary builds it from XML.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

/**
 * 数据字典：按名称读取表结构
 */
public interface Datadictionary {

	Table readerTable(String tableName);
}
