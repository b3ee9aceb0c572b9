/*
 * Named set of string properties for one configuration section, kept in insertion order.
 */
package dravedor.erp.framework.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Config.xml中的一个配置节，保存该节下的property
 */
public class ConfigurationSection {

	private final String name;

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public ConfigurationSection(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** 不存在的属性返回null */
	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * Returns the live map rather than a copy, so changes made by callers alter the section
	 * itself.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}
}
