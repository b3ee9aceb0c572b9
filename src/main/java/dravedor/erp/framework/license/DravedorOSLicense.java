/*
 * Parses a license held as raw XML bytes and fixes its status once, in the constructor. For the
 * License element that matches the id, it collects every child except Signature as an item. It
 * then verifies the DSA signature over those items and checks the hardware fingerprint, the expiry
 * day and the start day, in that order; the first failing check decides the status. The getters
 * read the items back through findItemValue, so they return values even when the status is not OK.
 * validate skips its actions during the first 24 hours of server uptime when no license was found,
 * and otherwise runs the request-denial and max-uptime actions.
 */
package dravedor.erp.framework.license;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.license.validate.DenyOfRequestAction;
import dravedor.erp.framework.license.validate.MaxUptimeLimitationAction;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.HardwareUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 开源产品的统一授权/证书格式
 */
public class DravedorOSLicense implements DravedorLicense{
	
	/**
	 * 授权公钥
	 */
	private static final String dsaPublicKey = "MIIBUTCB6AYHKoZIzjgEATCB3AJhAOnmQlmdNV83yX/9NWcSC44lyc1D6SezqWcPvsXYkBQZItLDs60kgAk3mYadHoRqq0n6sK0m0s5qIiGdRwvOfXd9SiH76cJwtX9gcALzzvg5NpTPRe42iMEajFarEno9rwIVAJzb2EyfGsLzjQ+A9Cq5Uuczi/URAmAwRwrVoAX7FM4tnc2H44vH0bHF+suuy+lfGQqnox0jxNu8vgYXRURAGlssAgll2MK9IXHTZoRFdx90ughNICnYPBwVhUfzqfGicVviPVGuTT5aH2pwZPMWkzo0bT9SklIDZAACYQDb2JoVAagVZ8hLaQ09g+Zq2SgXkKf/PiAfQWCSNy9h5TpLTNetzVCAZAxJXWjLZiHBIJDfxKp+jaeykvwjl0w9MTA1va4wmLAm2UmexVQ9VnxCdsVudXc+8tIDoOC81fY=";
	
	private static Logger log = Logger.getLogger(DravedorOSLicense.class);
	
	/**
	 * Raw bytes as passed in, returned unchanged by getLicenseBytes.
	 */
	private byte[] licenseBytes;
	
	private String id;
	
	private LicenseStatus licenseStatus;
	
	private String signature;
	
	private List<LicensingItem> licensingItems;
	
	private List<LicenseValidationAction> validationActions;
	
	/**
	 * The id must not be null; null or empty bytes give LicenseNotFound without any parsing.
	 */
	DravedorOSLicense(byte[] licenseBytes, String id) {
		this.licenseBytes = licenseBytes;
		this.id = Objects.requireNonNull(id, "许可对象Id不允许为空");
		this.licensingItems = new ArrayList<LicensingItem>();
		this.validationActions = new ArrayList<>();
		if (licenseBytes == null || licenseBytes.length <= 0) {
			log.debug(String.format("许可文件不存在"));
			licenseStatus = LicenseStatus.LicenseNotFound;
		} else {
			try(InputStream istream = new ByteArrayInputStream(licenseBytes)) {
				SAXReader reader = new SAXReader();
				reader.setValidation(false);
				// External DTDs are not loaded, and every external entity resolves to a bare XML
				// declaration, so parsing reads nothing outside the given bytes.
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader.setEntityResolver(new EntityResolver(){
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
							throws SAXException, IOException {
						return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
					}
				});
				reader.setEncoding("UTF-8");
				Document document = reader.read(istream);
				Element root = document.getRootElement();
				String rootName = root.getName();
				if(!"dravedorLicenses".equals(rootName)) {
					log.warn(String.format("许可文件格式错误，根节点错误：%s", rootName));
					licenseStatus = LicenseStatus.InvalidLicense;
				} else {
					// The XPath selects direct License children whose id attribute equals the id;
					// when several match, only the first is used.
					List licenses = root.selectNodes(String.format("./License[@id='%s']", id));
					if(licenses.isEmpty()) {
						log.warn(String.format("许可文件不存在%s许可信息", id));
						licenseStatus = LicenseStatus.LicenseNotFound;
					} else {
						if(licenses.size() > 1){
							log.info(String.format("许可文件存在多份%s授权信息，获取第一个授权信息为准", id));
						}
						Element licenseElement = (Element) licenses.get(0);
						// The signed text is the id followed by the name, display attribute and
						// text of each non-signature child, in document order; a missing display
						// attribute appends null as text. Example: id A with one child K, display
						// D and text V gives AKDV.
						StringBuffer itemsCache = new StringBuffer();
						itemsCache.append(id);
						String machineCode = "";
						String startDate = "";
						String expiringDate = "";
						for (Element itemElement : licenseElement.elements()) {
							String key = itemElement.getName().trim();
							String value = itemElement.getText();
							String display = itemElement.attributeValue("display");
							// Signature is matched ignoring case; it is stored in the field and
							// left out of both the items and the signed text.
							if("Signature".equalsIgnoreCase(key)){
								this.signature = itemElement.getText().trim();
								continue;
							}
							this.licensingItems.add(new LicensingItem(key, display, value));
							itemsCache.append(key).append(display).append(value);
							if("ExpiringDate".equals(key)) {
								expiringDate = value;
							} else if("MachineCode".equals(key)) {
								machineCode = value;
							} else if("StartDate".equals(key)) {
								startDate = value;
							}
						}
						
						byte[] pub = Base64.decodeBase64(dsaPublicKey);
						X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pub);
						KeyFactory keyFactory = KeyFactory.getInstance("DSA");
						PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
						Signature sig = Signature.getInstance("DSA");
						sig.initVerify(pubKey);
						sig.update(itemsCache.toString().getBytes("UTF-8"));
						
						// The checks run in order: signature, machine code, expiry, start date,
						// and only the first failure sets the status; a blank MachineCode or the
						// wildcard * skips the hardware check.
						if (!sig.verify(Base64.decodeBase64(this.signature))) {
							log.warn("许可无效，数字签名不匹配");
							licenseStatus = LicenseStatus.InvalidLicense;
						} else if (StringUtils.isNotBlank(machineCode) 
								&& !"*".equals(machineCode)
								&& !HardwareUtils.validateMachineCode(machineCode)) {
							// 校验硬件指纹
							log.warn(String.format("许可无效，硬件指纹不匹配：%s", machineCode));
							licenseStatus = LicenseStatus.InvalidLicense;
						} else {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							java.util.Date now = new java.util.Date(System.currentTimeMillis());
							Calendar calendar = Calendar.getInstance();
							// A missing ExpiringDate or StartDate leaves the empty string, whose
							// parse throws, so the outer catch reports InvalidLicense.
							calendar.setTime(dateFormat.parse(expiringDate));
							// Moving the expiry time to 23:59:59 keeps the license valid for the
							// whole of its last day.
							calendar.set(Calendar.HOUR_OF_DAY,23);
							calendar.set(Calendar.MINUTE,59);
							calendar.set(Calendar.SECOND,59);
							if(now.after(calendar.getTime())){
								log.warn("许可无效，已过期");
								licenseStatus = LicenseStatus.LicenseExpired;
							} else {
								calendar = Calendar.getInstance();
								calendar.setTime(dateFormat.parse(startDate));
								// The start time is set to 00:00:00 of the start day; a license
								// not yet in effect is also reported as LicenseExpired, not as a
								// separate status.
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								if(calendar.getTime().after(now)) {
									log.warn("许可无效，未生效");
									licenseStatus = LicenseStatus.LicenseExpired;
								} else {
									licenseStatus = LicenseStatus.OK;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any parse, key or signature error ends here and marks the license
				// InvalidLicense.
				log.warn("许可内容解析错误", e);
				licenseStatus = LicenseStatus.InvalidLicense;
			}
		} 
		// Both actions are registered whatever the status, including LicenseNotFound, so validate
		// always has them to run.
		validationActions.add(new DenyOfRequestAction());
		validationActions.add(new MaxUptimeLimitationAction());
	}
	
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public List<LicensingItem> getLicensingItems() {
		// A read-only view of the collected items; callers cannot add or remove entries.
		return Collections.unmodifiableList(licensingItems);
	}

	@Override
	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}

	@Override
	public void validate() {
		if(getLicenseStatus() == LicenseStatus.LicenseNotFound) {
			// Uptime is counted from server start; 24*60*60*1000 is 86,400,000 ms, so a missing
			// license is tolerated while uptime is at most one day, after which the actions run as
			// for any other status.
			long uptime = System.currentTimeMillis() - ERPServer.getStartingTimeMillis();
			if(uptime <= 24 * 60 * 60 * 1000) { // 24h time window
				return;
			} 
		}
		
		for(LicenseValidationAction action : validationActions){
			action.validate(this);
		}
	}

	@Override
	public String getSignature() {
		return signature;
	}
	
	/**
	 * 获取授权项目标识
	 */
	public String getLicenseCode(){
		return findItemValue("LicenseCode");
	}
	
	/**
	 * 获取授权版本
	 */
	public String getLicenseEdition(){
		return findItemValue("LicenseEdition");
	}
	
	/**
	 * 获取客户编码
	 */
	public String getCustomerCode(){
		return findItemValue("LicenseCustomerCode");
	}
	
	/**
	 * 获取授权客户名称
	 */
	public String getCustomerName(){
		return findItemValue("LicenseCustomerName");
	}
	
	/**
	 * 获取授权签发时间
	 */
	public java.sql.Date getSigningDate(){
		return SysDateHelper.valueOf(findItemValue("SigningDate"));
	}
	
	/**
	 * 获取授权开始时间
	 */
	public java.sql.Date getStartDate(){
		return SysDateHelper.valueOf(findItemValue("StartDate"));
	}
	
	/**
	 * 获取过期时间
	 */
	@Override
	public java.sql.Date getExpiringDate() {
		return SysDateHelper.valueOf(findItemValue("ExpiringDate"));
	}
	
	/**
	 * 获取授权升级结束时间
	 */
	public java.sql.Date getUpgradeEndDate(){
		return SysDateHelper.valueOf(findItemValue("UpgradeEndDate"));
	}
	
	/**
	 * 获取授权用户数量，未设置时为1
	 */
	public int getLicensedUsers(){
		// Accepts optional minus and digits, so -3 returns -3; a missing or non-numeric value
		// gives 1, and digits beyond int range make valueOf throw NumberFormatException.
		String licensedUsers = findItemValue("LicensedUsers");
		if(licensedUsers != null && licensedUsers.matches("-?\\d+")){
			return Integer.valueOf(licensedUsers);
		}
		return 1;
	}
	
	/**
	 * 获取授权域名数量，未设置时为1
	 */
	public int getLicensedDomains(){
		String licensedDomains = findItemValue("LicensedDomains");
		// Same parsing rule as getLicensedUsers: a missing or non-numeric value gives 1.
		if(licensedDomains != null && licensedDomains.matches("-?\\d+")){
			return Integer.valueOf(licensedDomains);
		}
		return 1;
	}
	
	/**
	 * 返回授权策略
	 */
	public String getLicensePolicy(){
		return findItemValue("LicensePolicy");
	}
	
	/**
	 * 获取渠道编码
	 */
	public String getChannelCode(){
		return findItemValue("ChannelCode");
	}
	
	/**
	 * 获取渠道名称
	 */
	public String getChannelName(){
		return findItemValue("ChannelName");
	}
	
	/**
	 * 获取是否允许开发访问
	 */
	public boolean isAllowDevAccess(){
		// True only for the text true, in any letter case; a missing item gives false.
		return Boolean.parseBoolean(findItemValue("AllowDevAccess"));
	}
	
	/**
	 * 获取授权连续运行时间，未设置时为0
	 */
	public int getMaxUptime() {
		String maxUptimeText = findItemValue("MaxUptime");
		// Same parsing rule as the user count, but the default when the value is missing or
		// non-numeric is 0.
		if(maxUptimeText != null && maxUptimeText.matches("-?\\d+")){
			return Integer.parseInt(maxUptimeText);
		}
		return 0;
	}
	
	/**
	 * 获取硬件编码
	 */
	public String getHardwareCode() {
		return findItemValue("HardwareCode");
	}
	
	/**
	 * 返回授权版本类型
	 */
	public String getLicenseVersion(){
		return findItemValue("LicenseVersion");
	}
	
	private String findItemValue(String name){
		// Finds the first item whose key equals the name exactly, case-sensitive; returns null if
		// there is none or its value is null, otherwise the value's string form.
		Optional<LicensingItem> optional = licensingItems.stream().filter(item -> item.getKey().equals(name)).findFirst();
		if(optional.isPresent() && optional.get().getValue() != null){
			return optional.get().getValue().toString();
		}
		return null;
	}

	public byte[] getLicenseBytes() {
		return licenseBytes;
	}
	
	public static void main(String[] args) throws Exception {
		// Reads a license file from a fixed local path and builds a license from it, so the
		// constructor's log output shows the outcome.
		byte[] bytes = Files.readAllBytes(Paths.get("D:\\DravedorLicense-V2.xml"));
		new DravedorOSLicense(bytes, "gongqios");
	}
}
