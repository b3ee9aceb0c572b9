/*
 * Immutable event that records which table field was adjusted, on which record, and the value
 * before and after.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * 数据调整事件：主表主字段的值被修改(引用它的记录已同步更新)。
 */
public class DataAdjustEvent extends ApplicationEvent {

	private final GOT_Table.TableField tableField;

	private final long recId;

	private final Object sourceValue;

	private final Object newValue;

	public DataAdjustEvent(GOT_Table.TableField tableField, long recId, Object sourceValue, Object newValue) {
		// The field is also handed to the base class as the event source, so listeners can reach
		// it either way.
		super(tableField);
		this.tableField = tableField;
		this.recId = recId;
		this.sourceValue = sourceValue;
		this.newValue = newValue;
	}

	public GOT_Table.TableField getTableField() {
		return tableField;
	}

	public long getRecId() {
		return recId;
	}

	public Object getSourceValue() {
		return sourceValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
