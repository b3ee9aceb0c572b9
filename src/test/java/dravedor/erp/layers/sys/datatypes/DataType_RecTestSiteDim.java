/*
 * Dimension used by RecTestSite as Dim: Dim.Site refers to a site and Dim.Area is its filter; both
 * start as empty strings.
 */
package dravedor.erp.layers.sys.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorComponent;

/** 测试维度：地点、区域 */
public class DataType_RecTestSiteDim extends DravedorComponent {
	private static final long serialVersionUID = 1L;
	private String site = "";
	private String area = "";

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
}
