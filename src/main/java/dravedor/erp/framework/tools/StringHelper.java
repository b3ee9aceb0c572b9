/*
 * Thin static wrappers over commons-lang3 StringUtils for blank checks and first-letter case
 * changes; e.g. upperFirst("name") gives "Name", and null input gives null.
 */
package dravedor.erp.framework.tools;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringHelper {

	public static boolean isNotBlank(String value) {
		return StringUtils.isNotBlank(value);
	}

	/** 首字母小写 */
	public static String lowerFirst(String value) {
		return StringUtils.uncapitalize(value);
	}

	/** 首字母大写 */
	public static String upperFirst(String value) {
		return StringUtils.capitalize(value);
	}
}
