/*
 * Site record with plain setters that apply no formatting. Code is unique only within Area. Parent
 * with ParentArea, and Dim.Site with Dim.Area, each name a referenced site by code and area, so
 * renaming a site rewrites Parent and Dim.Site while the area fields stay.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.layers.sys.datatypes.DataType_RecTestSiteDim;

/** 测试表：地点，Code按区域Area过滤；Parent(以ParentArea过滤)及维度项Dim.Site(以Dim.Area过滤)引用地点 */
public class RecTestSite extends DravedorRecord {
	private String code;
	private String area;
	private String parent;
	private String parentArea;
	/**
	 * Created with the record so its items can be set directly after init.
	 */
	private DataType_RecTestSiteDim dim = new DataType_RecTestSiteDim();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParentArea() {
		return parentArea;
	}

	public void setParentArea(String parentArea) {
		this.parentArea = parentArea;
	}

	public DataType_RecTestSiteDim getDim() {
		return dim;
	}

	public void setDim(DataType_RecTestSiteDim dim) {
		this.dim = dim;
	}
}
