/*
 * One check run against a license; failure is signalled by an exception.
 */
package dravedor.erp.framework.license;

/**
 * 授权验证动作，验证不通过时抛出ERPException
 */
public interface LicenseValidationAction {

	public void validate(DravedorLicense license);
}
