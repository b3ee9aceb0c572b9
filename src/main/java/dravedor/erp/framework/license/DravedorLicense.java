/*
 * Contract for a loaded license: its id, collected items, computed status, a signature and a
 * validate step. Callers read the status and items, then call validate to run the implementation's
 * checks. The deprecated getters return null unless an implementation overrides them.
 */
package dravedor.erp.framework.license;

import java.sql.Date;
import java.util.List;

import org.dom4j.Document;

/**
 * 授权接口.该接口定义了基本的授权方法.不同版本的授权分别实现该接口.
 */
public interface DravedorLicense {
	
	/**
	 * 获取授权Id
	 */
	public String getId();
	
	/**
	 * 获得载入的授权项目明细
	 */
	public List<LicensingItem> getLicensingItems();
	
	/**
	 * 获取授权状态
	 * @return LicenseStatus
	 */
	public LicenseStatus getLicenseStatus();
	
	/**
	 * 验证授权，依次执行各个验证动作
	 */
	public void validate();
	
	/**
	 * Returns the signature text read from the license content.
	 */
	public String getSignature();
	
	/**
	 * 获取授权类型
	 */
	@Deprecated
	public default LicenseType getLicenseType(){
		return null;
	}
	
	/**
	 * 客户名称
	 */
	@Deprecated
	public default String getCustomer(){
		return null;
	}
	
	/**
	 * 过期时间
	 * @return 过期日期
	 */
	@Deprecated
	public default Date getExpiringDate(){
		return null;
	}
	
	/**
	 * 该授权对应的项目
	 */
	@Deprecated
	public default String getProject(){
		return null;
	}
	
	/**
	 * 获取授权的Xml文档
	 * @return org.dom4j.Document
	 */
	@Deprecated
	public default Document getDoc(){
		return null;
	}
}
