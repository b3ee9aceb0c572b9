package dravedor.erp.framework.license;

/**
 * 授权类型
 */
public enum LicenseType {
	/**
	 * 开发授权，限制访问IP与服务时间
	 */
	Dev,
	/**
	 * 生产授权
	 */
	Production
}
