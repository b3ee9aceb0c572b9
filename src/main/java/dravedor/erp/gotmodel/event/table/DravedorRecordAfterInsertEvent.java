/*
 * Event whose only payload is the inserted record, passed to the base class as the event source.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录插入后事件，由增强的表记录类发布。
 */
public class DravedorRecordAfterInsertEvent extends ApplicationEvent {

	public DravedorRecordAfterInsertEvent(DravedorRecord record) {
		super(record);
	}
}
