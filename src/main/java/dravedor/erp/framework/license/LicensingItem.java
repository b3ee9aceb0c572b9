package dravedor.erp.framework.license;

/**
 * 授权项目，对应授权文件中License节点下的一个子节点
 */
public class LicensingItem {

	private final String key;

	private final String display;

	private final String value;

	public LicensingItem(String key, String display, String value) {
		this.key = key;
		this.display = display;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getDisplay() {
		return display;
	}

	public String getValue() {
		return value;
	}
}
