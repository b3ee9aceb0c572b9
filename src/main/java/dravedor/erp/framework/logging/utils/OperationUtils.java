/*
 * Maps client operation ids to display names. The table is filled once in the static block and
 * only read afterwards.
 */
package dravedor.erp.framework.logging.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户端操作标识与操作名称
 */
public final class OperationUtils {

	/**
	 * Filled in the static initializer and only read afterwards, so concurrent lookups never race
	 * with writes.
	 */
	private static final Map<String, String> operationNames = new HashMap<String, String>();

	static {
		operationNames.put("openMenu", "打开菜单");
		operationNames.put("openForm", "打开窗体");
		operationNames.put("closeForm", "关闭窗体");
		operationNames.put("click", "点击");
		operationNames.put("modified", "修改");
		operationNames.put("new", "新建");
		operationNames.put("save", "保存");
		operationNames.put("delete", "删除");
		operationNames.put("refresh", "刷新");
		operationNames.put("query", "查询");
		operationNames.put("lookup", "查找");
		operationNames.put("export", "导出");
		operationNames.put("print", "打印");
	}

	private OperationUtils() {
	}

	/** 操作名称，未知的操作返回操作标识本身 */
	public static String getOperationName(String operationId) {
		// A null id gives an empty string rather than a map lookup.
		if (operationId == null) {
			return "";
		}
		String name = operationNames.get(operationId);
		// An unknown id comes back unchanged: "approve" returns "approve", while "save" returns
		// its mapped name.
		return name == null ? operationId : name;
	}
}
