/*
 * Reads an XML file with dom4j and turns each child of the root element into a
 * ConfigurationSection named after that element, filled from the child's property elements. Parse
 * failures become an ERPException that carries the file's absolute path.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 解析Config.xml：根节点configuration下每个元素为一个配置节，配置节下为property元素
 */
public class ConfigurationFactory {

	public Configuration buildConfiguration(File configFile) {
		try {
			Document document = new SAXReader().read(configFile);
			Configuration configuration = new Configuration();
			for (Element sectionElement : document.getRootElement().elements()) {
				ConfigurationSection section = new ConfigurationSection(sectionElement.getName());
				// Only children named property are read, each giving its name attribute and
				// trimmed text. A repeated name keeps the last value, and a missing name attribute
				// is stored under a null key.
				for (Element propertyElement : sectionElement.elements("property")) {
					section.setProperty(propertyElement.attributeValue("name"), propertyElement.getTextTrim());
				}
				configuration.addSection(section);
			}
			return configuration;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("配置文件%s解析错误", configFile.getAbsolutePath()), e);
		}
	}
}
