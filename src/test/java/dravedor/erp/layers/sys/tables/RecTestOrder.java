/*
 * Order line record whose string and decimal setters format values by table field name. CustCode
 * and the dimension item Dim.Cust can each refer to a customer, so renaming a customer must update
 * both.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.layers.sys.datatypes.DataType_RecTestDim;

import java.math.BigDecimal;

/** 测试表：订单行，CustCode及维度项Dim.Cust引用客户 */
public class RecTestOrder extends DravedorRecord {
	private String orderNo;
	private String custCode;
	private BigDecimal lineNum;
	/**
	 * Created with the record, so getDim().setCust works right after init.
	 */
	private DataType_RecTestDim dim = new DataType_RecTestDim();

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = doFormat_String("OrderNo", orderNo);
	}

	public String getCustCode() {
		return custCode;
	}

	public void setCustCode(String custCode) {
		this.custCode = doFormat_String("CustCode", custCode);
	}

	public BigDecimal getLineNum() {
		return lineNum;
	}

	public void setLineNum(BigDecimal lineNum) {
		this.lineNum = doFormat_Decimal("LineNum", lineNum);
	}

	public DataType_RecTestDim getDim() {
		return dim;
	}

	/**
	 * setDim stores the component as given, with no formatting of its items.
	 */
	public void setDim(DataType_RecTestDim dim) {
		this.dim = dim;
	}
}
