/*
 * Common base of model entities. GOTManager's reflective loader writes the id, name, label and
 * layer fields, and each subclass reports its own EntityType.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * GOT模型实体基类，由模型文件的属性按字段名称填充。
 */
public abstract class GOT_Entity {
	protected String id;
	protected String name;
	protected String label;
	/** 创建实体的层 */
	protected String createdLayer;
	/** 最后修改实体的层 */
	protected String modifiedLayer;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** 标签为空时返回名称 */
	public String getLabel() {
		return StringUtils.isBlank(label) ? name : label;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getModifiedLayer() {
		return modifiedLayer;
	}

	public abstract EntityType getEntityType();
}
