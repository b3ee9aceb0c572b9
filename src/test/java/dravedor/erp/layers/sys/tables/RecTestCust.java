/*
 * Customer record whose setters pass every value through the base class formatting with the
 * table's field name. Code, Name and Amount follow the table's length and decimal rules, so a name
 * longer than 8 characters is cut. docDate takes date formatting without a field name.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

import java.math.BigDecimal;
import java.sql.Date;

/** 测试表：客户(主表) */
public class RecTestCust extends DravedorRecord {
	private String code;
	private String name;
	private BigDecimal amount;
	private Date docDate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = doFormat_String("Code", code);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = doFormat_String("Name", name);
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = doFormat_Decimal("Amount", amount);
	}

	public Date getDocDate() {
		return docDate;
	}

	public void setDocDate(Date docDate) {
		this.docDate = doFormat_Date(docDate);
	}
}
