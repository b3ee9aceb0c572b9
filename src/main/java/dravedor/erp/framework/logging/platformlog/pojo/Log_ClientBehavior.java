/*
 * Carries one client UI action as a row for the mapped insert statement: who acted, which
 * operation, and which menu, form, table field or form item it touched. The class has only
 * setters, so its values are read back only through the insert statement the base class passes
 * this object to. insert overrides the base behaviour: it routes the row to a month table chosen
 * from operationDate, and creates that table first if needed.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import java.sql.Date;
import java.sql.Time;

/**
 * 客户端行为日志，按月分表Log_ClientBehavior_yyyyMM
 */
public class Log_ClientBehavior extends PlatformLogRecord {

	private String serverStartId;
	private String clientSessionId;
	private String userId;
	private String userName;
	private String operationId;
	private String operationName;
	/**
	 * The operation moment is kept three ways: this string, plus the separate date and time
	 * values. Each is set on its own, and nothing here keeps them in agreement.
	 */
	private String operationDateTime;
	/**
	 * Also selects the month table in insert, so it must be set before insert is called.
	 */
	private Date operationDate;
	private Time operationTime;
	private String menuItemId;
	private String formId;
	private String formName;
	private String formLabel;
	private String formDataSourceName;
	private String tableId;
	private String tableName;
	private String tableLabel;
	private String tableFieldId;
	private String tableFieldName;
	private String tableFieldLabel;
	/**
	 * A primitive, so it stays false when never set.
	 */
	private boolean tableFieldComponent;
	private String formItemName;
	private String formItemLabel;
	private String remark;

	public void setServerStartId(String serverStartId) {
		this.serverStartId = serverStartId;
	}

	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public void setOperationDateTime(String operationDateTime) {
		this.operationDateTime = operationDateTime;
	}

	public void setOperationDate(Date operationDate) {
		this.operationDate = operationDate;
	}

	public void setOperationTime(Time operationTime) {
		this.operationTime = operationTime;
	}

	public void setMenuItemId(String menuItemId) {
		this.menuItemId = menuItemId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setFormLabel(String formLabel) {
		this.formLabel = formLabel;
	}

	public void setFormDataSourceName(String formDataSourceName) {
		this.formDataSourceName = formDataSourceName;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setTableLabel(String tableLabel) {
		this.tableLabel = tableLabel;
	}

	public void setTableFieldId(String tableFieldId) {
		this.tableFieldId = tableFieldId;
	}

	public void setTableFieldName(String tableFieldName) {
		this.tableFieldName = tableFieldName;
	}

	public void setTableFieldLabel(String tableFieldLabel) {
		this.tableFieldLabel = tableFieldLabel;
	}

	public void setTableFieldComponent(boolean tableFieldComponent) {
		this.tableFieldComponent = tableFieldComponent;
	}

	public void setFormItemName(String formItemName) {
		this.formItemName = formItemName;
	}

	public void setFormItemLabel(String formItemLabel) {
		this.formItemLabel = formItemLabel;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public void insert() {
		// The month suffix is operationDate formatted as yyyyMM, giving Log_ClientBehavior_ plus
		// six digits. A null operationDate formats to an empty string, so the name ends in the
		// bare underscore.
		insertMonthly(operationDate);
	}
}
