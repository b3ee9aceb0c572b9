/*
 * Loads the product name, version, URL and publish date from the classpath resource
 * /dravedor/erp/version.txt and serves them through a lazily created singleton. The constructor
 * parses key=value lines and rejects the result when any field is null or a text field is empty.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FrameworkVersion {

	private static FrameworkVersion instance;

	private static Logger log = Logger.getLogger(FrameworkVersion.class);

	private String product = "数字化工厂柔性设计平台";
	private String version;
	private String url = "https://www.vendor.example";
	private Date publishDate;

	private FrameworkVersion() {
		log.debug("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息");
		// If the resource is absent the stream is null and building the reader throws. That
		// failure, read errors and unparsable dates are all wrapped in ERPException.
		try (InputStream inputStream = getClass().getResourceAsStream("/dravedor/erp/version.txt");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {
			String itemString = "";
			while ((itemString = bufferedReader.readLine()) != null) {
				log.info(itemString);
				// A line that does not split into exactly two parts is skipped, so a value
				// containing = is ignored and the default or earlier value stays.
				String[] keyValues = itemString.split("=");
				if (keyValues.length == 2 && keyValues[0].equals("product")) {
					product = keyValues[1];
				} else if (keyValues.length == 2 && keyValues[0].equals("version")) {
					version = keyValues[1];
				} else if (keyValues.length == 2 && keyValues[0].equals("url")) {
					url = keyValues[1];
				} else if (keyValues.length == 2 && keyValues[0].equals("date")) {
					// The date value must use the yyyy-MM-dd pattern.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					publishDate = formatter.parse(keyValues[1]);
				}
			}
		} catch (Exception e) {
			throw new ERPException("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息时出现错误！", e);
		}

		// product and url start with defaults, so in practice this rejects a file that has no
		// version line or no date line.
		if (product == null || version == null || url == null || publishDate == null || product.equals("")
				|| version.equals("") || url.equals("")) {
			throw new ERPException(ERPExceptionType.WARN, "DravedorERPFramework.jar!/dravedor/erp/version.txt中的版本信息不完整！");
		}
	}

	/**
	 * If the constructor throws, instance stays null, so the next call reads the file again.
	 */
	public static synchronized FrameworkVersion getInstance() {
		if (instance == null) {
			instance = new FrameworkVersion();
		}

		return instance;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public String getURL() {
		return url;
	}

	public Date getPublishDate() {
		return publishDate;
	}

}
