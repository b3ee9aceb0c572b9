/*
 * Loads an XML file into a dom4j Document as UTF-8 without validation, turning a missing file or
 * any read error into an ERPException.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * XML文件读取
 */
public final class FileIOXML {

	private FileIOXML() {
	}

	/**
	 * 读取XML文件(不解析外部实体)，文件不存在或格式错误时抛出ERPException
	 */
	public static Document loadDocument(String file) {
		File xmlFile = new File(file);
		// isFile is false for directories as well as missing paths, so both are reported as not
		// existing.
		if (!xmlFile.isFile()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("XML文件%s不存在", file));
		}
		try {
			SAXReader reader = new SAXReader(false);
			// Every external entity or DTD reference resolves to empty input, so nothing outside
			// the file is read.
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			reader.setEncoding("UTF-8");
			return reader.read(xmlFile);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取XML文件%s错误", file), e);
		}
	}
}
