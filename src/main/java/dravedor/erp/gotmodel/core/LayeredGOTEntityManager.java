/*
 * Derives GOT entity names and types from class names of the form
 * <prefix>.layers.<layer>.<kind>...., where the kind segment gives the type and the prefix decides
 * whether the name is qualified. The id-based methods ask GOTManager for the entity instead, and
 * the solution checks ask it whether the text before the last dot is a solution name. Name and
 * type lookups share one class parser, so both return null for the same classes.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/**
 * 分层实体名称解析：实体类(dravedor.erp或解决方案包.layers.层.类别.类名)与实体名称、id的对应。<br/>
 * 平台实体名称为简单名称，解决方案实体名称和id为"解决方案.名称"。
 */
public class LayeredGOTEntityManager {

	private static final String LAYERS_PACKAGE = ".layers.";

	private static final String PLATFORM_PACKAGE = "dravedor.erp";

	/**
	 * 实体类对应的实体名称，非分层实体类返回null
	 */
	public String getEntityName(Class<?> entityClass) {
		String[] parts = parseClassName(entityClass);
		if (parts == null) {
			return null;
		}
		// Platform classes keep the bare name and others get their prefix:
		// "abc.layers.usr.tables.Cust" gives "abc.Cust", while
		// "dravedor.erp.layers.sys.tables.Cust" gives "Cust".
		return PLATFORM_PACKAGE.equals(parts[0]) ? parts[2] : parts[0] + "." + parts[2];
	}

	/**
	 * 实体类对应的实体类型，非分层实体类返回null
	 */
	public EntityType getEntityType(Class<?> entityClass) {
		String[] parts = parseClassName(entityClass);
		if (parts == null) {
			return null;
		}
		// Only these five kind segments map to a type; any other kind returns null.
		switch (parts[1]) {
		case "tables":
			return EntityType.Table;
		case "datatypes":
			return EntityType.DataType;
		case "classes":
			return EntityType.Class;
		case "forms":
			return EntityType.Form;
		case "reports":
			return EntityType.Report;
		default:
			return null;
		}
	}

	public EntityType getEntityType(String entityId) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		return entity == null ? null : entity.getEntityType();
	}

	/**
	 * 实体简单名称：去掉解决方案前缀及DataType_、MenuItem_前缀
	 */
	public String getEntitySimpleName(String entityName) {
		// Keeps the text after the last dot, then strips at most one listed prefix; e.g.
		// "abc.DataType_Amount" becomes "Amount".
		String simpleName = entityName.substring(entityName.lastIndexOf('.') + 1);
		for (String prefix : new String[] { "DataType_", "MenuItem_" }) {
			if (simpleName.startsWith(prefix)) {
				return simpleName.substring(prefix.length());
			}
		}
		return simpleName;
	}

	public String getEntitySimpleName(EntityType entityType, String entityId) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		// Returns null when no entity has this id, otherwise the simplified form of the stored
		// entity name.
		return entity == null ? null : getEntitySimpleName(entity.getName());
	}

	public boolean isSolutionEntityName(String entityName) {
		return hasSolutionPrefix(entityName);
	}

	public boolean isSolutionEntityId(String entityId) {
		return hasSolutionPrefix(entityId);
	}

	private boolean hasSolutionPrefix(String value) {
		// Uses the last dot, so for "a.b.Name" the candidate solution name is "a.b".
		return value != null && value.contains(".")
				&& ObjectContainer.getInstance(GOTManager.class).isSolutionName(value.substring(0, value.lastIndexOf('.')));
	}

	/**
	 * 拆分类名为{包前缀, 类别, 实体简单名称}，代理子类按其父类计
	 */
	private static String[] parseClassName(Class<?> entityClass) {
		Class<?> type = entityClass;
		// A class whose name contains "$" is replaced by its superclass, repeatedly, until the
		// name has no "$" or the superclass is Object or absent, so generated subclasses resolve
		// to the class they extend.
		while (type.getName().contains("$") && type.getSuperclass() != null && type.getSuperclass() != Object.class) {
			type = type.getSuperclass();
		}
		String className = type.getName();
		int index = className.indexOf(LAYERS_PACKAGE);
		if (index < 0) {
			return null;
		}
		// 层.类别.其余
		String[] parts = className.substring(index + LAYERS_PACKAGE.length()).split("\\.");
		// At least layer, kind and one more segment are needed; "x.layers.usr.tables" alone
		// returns null.
		if (parts.length < 3) {
			return null;
		}
		String kind = parts[1];
		// Forms and reports take the segment right after the kind, so classes in a form's
		// subpackage map to that form; other kinds take the last segment. E.g.
		// "...forms.CustForm.parts.Grid" gives "CustForm".
		String simpleName = "forms".equals(kind) || "reports".equals(kind) ? parts[2] : parts[parts.length - 1];
		if ("datatypes".equals(kind) && simpleName.startsWith("DataType_")) {
			simpleName = simpleName.substring("DataType_".length());
		}
		return new String[] { className.substring(0, index), kind, simpleName };
	}
}
