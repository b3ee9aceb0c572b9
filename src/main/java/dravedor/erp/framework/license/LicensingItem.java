/*
 * Immutable key and value for one license entry, read by validation actions such as
 * ServiceTimeLimitationAction.
 */
package dravedor.erp.framework.license;

/**
 * 授权项目，对应授权文件中License节点下的一个子节点(display已计入签名，无调用方读取，不保存)
 */
public class LicensingItem {

	private final String key;

	private final String value;

	public LicensingItem(String key, String display, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
