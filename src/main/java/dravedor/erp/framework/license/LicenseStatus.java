package dravedor.erp.framework.license;

/**
 * 授权状态
 */
public enum LicenseStatus {
	/**
	 * 授权有效
	 */
	OK,
	/**
	 * 授权文件或授权信息不存在
	 */
	LicenseNotFound,
	/**
	 * 授权无效(格式错误、数字签名或硬件指纹不匹配)
	 */
	InvalidLicense,
	/**
	 * 授权已过期或尚未生效
	 */
	LicenseExpired
}
