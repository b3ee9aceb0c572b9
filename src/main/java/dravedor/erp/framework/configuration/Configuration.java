/*
 * Holds the parsed sections of a configuration file keyed by section name; getSection returns null
 * for an unknown name.
 */
package dravedor.erp.framework.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Config.xml的配置内容，按配置节保存
 */
public class Configuration {

	private final Map<String, ConfigurationSection> sections = new LinkedHashMap<String, ConfigurationSection>();

	/** 不存在的配置节返回null */
	public ConfigurationSection getSection(String name) {
		return sections.get(name);
	}

	public void addSection(ConfigurationSection section) {
		// A later section with the same name replaces the earlier one but keeps the earlier one's
		// position in the LinkedHashMap.
		sections.put(section.getName(), section);
	}
}
