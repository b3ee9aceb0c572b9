/*
 * Event whose only payload is the record about to be initialized, passed to the base class as the
 * event source.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录初始化前事件，由增强的表记录类发布。
 */
public class DravedorRecordBeforeInitEvent extends ApplicationEvent {

	public DravedorRecordBeforeInitEvent(DravedorRecord record) {
		super(record);
	}
}
