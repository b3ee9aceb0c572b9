/*
 * Dimension used by RecTestOrder as Dim; its cust and region items are reached as Dim.Cust and
 * Dim.Region and start as empty strings.
 */
package dravedor.erp.layers.sys.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorComponent;

/** 测试维度：客户、区域 */
public class DataType_RecTestDim extends DravedorComponent {
	private static final long serialVersionUID = 1L;
	private String cust = "";
	private String region = "";

	public String getCust() {
		return cust;
	}

	public void setCust(String cust) {
		this.cust = cust;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
