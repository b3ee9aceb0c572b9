/*
 * Event for a record that has been deleted; the constructor passes that record straight to
 * ApplicationEvent.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录删除后事件，由增强的表记录类发布。
 */
public class DravedorRecordAfterDeleteEvent extends ApplicationEvent {

	public DravedorRecordAfterDeleteEvent(DravedorRecord record) {
		super(record);
	}
}
