/*
 * Before-insert event; its constructor passes the record about to be inserted to ApplicationEvent
 * unchanged.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录插入前事件，由增强的表记录类发布。
 */
public class DravedorRecordBeforeInsertEvent extends ApplicationEvent {

	public DravedorRecordBeforeInsertEvent(DravedorRecord record) {
		super(record);
	}
}
