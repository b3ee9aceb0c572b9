/*
 * Event whose only payload is the updated record, passed to the base class as the event source.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录更新后事件，由增强的表记录类发布。
 */
public class DravedorRecordAfterUpdateEvent extends ApplicationEvent {

	public DravedorRecordAfterUpdateEvent(DravedorRecord record) {
		super(record);
	}
}
