/*
 * Base of items nested inside entities. The loader fills id and name from attributes and copies
 * blank layers from the owning entity.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 实体内部项(字段、索引、枚举项等)基类。
 */
public abstract class GOT_Inner {
	protected String id;
	protected String name;
	protected String createdLayer;
	protected String modifiedLayer;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getModifiedLayer() {
		return modifiedLayer;
	}
}
