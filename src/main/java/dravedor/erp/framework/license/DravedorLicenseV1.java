/*
 * Reads a license from an XML file on disk and checks it for one id. The constructor first
 * computes the status through readLicenseStatus, which also fills licensingItems and licenseType.
 * It then builds the validation actions, whose list depends on that type. Finally it loads the
 * file again to take the customer, expiry, project and signature fields from the root's first
 * child. validate runs the actions in list order, passing this license to each.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.license.validate.DenyOfRequestAction;
import dravedor.erp.framework.license.validate.NotifyLicenseExpirationAction;
import dravedor.erp.framework.license.validate.RestrictRequestIPAction;
import dravedor.erp.framework.license.validate.ServiceTimeLimitationAction;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import java.util.Base64;

/**
 * 第一版授权，从授权文件中读取.
 */
class DravedorLicenseV1 implements DravedorLicense{
	
	/**
	 * Base64编码的DSA公钥
	 */
	private static final String dsaPublicKey = "MIIBUTCB6AYHKoZIzjgEATCB3AJhAOnmQlmdNV83yX/9NWcSC44lyc1D6SezqWcPvsXYkBQZItLDs60kgAk3mYadHoRqq0n6sK0m0s5qIiGdRwvOfXd9SiH76cJwtX9gcALzzvg5NpTPRe42iMEajFarEno9rwIVAJzb2EyfGsLzjQ+A9Cq5Uuczi/URAmAwRwrVoAX7FM4tnc2H44vH0bHF+suuy+lfGQqnox0jxNu8vgYXRURAGlssAgll2MK9IXHTZoRFdx90ughNICnYPBwVhUfzqfGicVviPVGuTT5aH2pwZPMWkzo0bT9SklIDZAACYQDb2JoVAagVZ8hLaQ09g+Zq2SgXkKf/PiAfQWCSNy9h5TpLTNetzVCAZAxJXWjLZiHBIJDfxKp+jaeykvwjl0w9MTA1va4wmLAm2UmexVQ9VnxCdsVudXc+8tIDoOC81fY=";
	/**
	 * Path of the license file; it is read twice, once by readLicenseStatus and once through
	 * FileIOXML.
	 */
	private String licenseFile;
	private String id;
	private LicenseStatus licenseStatus;
	private LicenseType licenseType;
	private List<LicensingItem> licensingItems;
	private List<LicenseValidationAction> validationActions;
	private String licensedCustomer;
	private Date expiringDate;
	private String licensedProject;
	private String signature;
	private Document document;
	
	DravedorLicenseV1(String dravedorLicenseFile, String id){
		this.licenseFile = dravedorLicenseFile;
		this.id = id;
		this.licensingItems = new ArrayList<LicensingItem>();
		// This call must come before createValidationActions because it sets licenseType, which
		// decides whether the Dev-only actions are added; with the calls swapped, the type would
		// still be null.
		this.licenseStatus = readLicenseStatus();
		this.validationActions = this.createValidationActions();
		
		this.document = FileIOXML.loadDocument(dravedorLicenseFile);
		// Takes the root's first child element, whatever its id, as the source of the descriptive
		// fields below; a root with no children makes get(0) throw.
		Element currentValidLicenseEle = (Element)this.document.getRootElement().elements().get(0);
		this.licensedCustomer = currentValidLicenseEle.elementText("LicensedCustomer");
		this.expiringDate =  SysDateHelper.valueOf(currentValidLicenseEle.elementText("ExpiringDate"));
		this.licensedProject = currentValidLicenseEle.elementText("LicensedProject");
		this.signature = currentValidLicenseEle.elementText("signature");
	}
	
	@Override
	public String getId(){
		return this.id;
	}
	
	@Override
	public LicenseType getLicenseType(){
		return this.licenseType;
	}
	
	@Override
	public List<LicensingItem> getLicensingItems(){
		return this.licensingItems;
	}
	
	@Override
	public LicenseStatus getLicenseStatus(){
		return this.licenseStatus;
	}
	
	@Override
	public void validate() {
		for(LicenseValidationAction action: this.validationActions){
			action.validate(this);
		}
	}
	
	/**
	 * 读取授权文件，校验签名与过期时间，同时载入授权项目
	 * @return LicenseStatus
	 */
	private LicenseStatus readLicenseStatus(){
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(this.licenseFile), "UTF-8");
			// Consumes one character to test for a byte order mark; when it is one, reading simply
			// continues after it, so the parser never sees it.
			int firstChar = reader.read();
			// 没有BOM时重新打开，从头读取
			if ((firstChar != '\uFEFF') && (firstChar != '\uFFFE')) {
			    reader.close(); 
			    reader = new InputStreamReader(new FileInputStream(this.licenseFile), "UTF-8");
			}
			SAXReader builder = new SAXReader(false);
			// 不解析外部实体
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document doc = builder.read(reader);
			Element root = doc.getRootElement();
			String rootName = root.getName();
			if(!"dravedorLicenses".equals(rootName)){
				return LicenseStatus.InvalidLicense;
			}
			boolean find = false;
			Iterator it = root.elementIterator("license");
			while (it.hasNext()) {
				Element license = (Element) it.next();
				// Only the license element whose id attribute equals this.id is checked; the
				// others are skipped, and the loop stops after the first match.
				String id = license.attributeValue("id");
				if(!this.id.equals(id)){
					continue;
				}
				find = true;
				// The signed text is the id followed by the name, display attribute and text of
				// each non-signature child, in document order; a missing display attribute appends
				// null as text. Example: id A with one child K, display D and text V gives AKDV.
				StringBuffer itemsCache = new StringBuffer();
				itemsCache.append(id);
				
				String sign = "";
				String expiringDate = "";
				for (Iterator it2 = license.elementIterator(); it2.hasNext();) {
					Element anElement = (Element) it2.next();
					String key = anElement.getName().trim();
					String value = anElement.getText();
					String display = anElement.attributeValue("display");
					// The signature element is matched ignoring case and is kept out of both the
					// items and the signed text.
					if("signature".equalsIgnoreCase(key)) {
						sign = anElement.getText().trim();
						continue;
					}
					// Items are added before the signature is checked, so they stay loaded even
					// when the result is InvalidLicense or LicenseExpired.
					this.licensingItems.add(new LicensingItem(key, display, value));
					itemsCache.append(key).append(display).append(value);
					if("ExpiringDate".equals(key)) { 
						expiringDate = value;
					}else if("LicenseType".equals(key)) {
						// An unknown type name makes valueOf throw, which the outer catch turns
						// into InvalidLicense.
						this.licenseType = LicenseType.valueOf(value);
					}
				}
				
				try {
					byte[] pub = decodeBase64(dsaPublicKey);
					X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pub);
					KeyFactory keyFactory = KeyFactory.getInstance("DSA");
					PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
					Signature sig = Signature.getInstance("DSA");
					sig.initVerify(pubKey);
					sig.update(itemsCache.toString().getBytes("UTF-8"));
					// The decoded signature is verified against the UTF-8 bytes of the assembled
					// text using the DSA public key.
					if (!sig.verify(decodeBase64(sign))) {
						return LicenseStatus.InvalidLicense;
					}
					
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
					java.util.Date now = new java.util.Date(System.currentTimeMillis());
					Calendar calendar = Calendar.getInstance();
					// A missing ExpiringDate leaves the empty string, which fails to parse and so
					// yields InvalidLicense.
					calendar.setTime(f.parse(expiringDate));
					// Moving the expiry time to 23:59:59 keeps the license valid for the whole of
					// its last day.
					calendar.set(Calendar.HOUR_OF_DAY,23);
					calendar.set(Calendar.MINUTE,59);
					calendar.set(Calendar.SECOND,59);
					if(now.after(calendar.getTime())){
						return LicenseStatus.LicenseExpired;
					}
				}catch (Exception e) {
					return LicenseStatus.InvalidLicense;
				}
				break;
			}
			if(!find){
				return LicenseStatus.LicenseNotFound;
			}
		}catch(FileNotFoundException e){
			return LicenseStatus.LicenseNotFound;
		}catch (Exception e) {
			return LicenseStatus.InvalidLicense;
		}finally {
			if(reader!=null){
				try {
					reader.close();
				}catch (Exception e) {}
			}
		}
		// Reached only when a matching license was found and passed both the signature check and
		// the expiry check.
		return LicenseStatus.OK;
	}
	
	/**
	 * Base64解码
	 * @param data Base64文本
	 * @return 解码后的字节
	 * @throws IOException
	 */
	private static byte[] decodeBase64(String data) throws IOException{
		// The MIME decoder ignores line separators and other characters outside the Base64
		// alphabet, so wrapped key or signature text still decodes.
		byte[] buffer = Base64.getMimeDecoder().decode(data);
		return buffer;
	}
	
	/**
	 * 授权验证方式，如果需要新增加处理方式，则应该添加到该行为列表中.
	 * @return List<LicenseValidationAction>
	 */
	private List<LicenseValidationAction> createValidationActions(){
		// Expiration notice and request denial apply to every license; the IP restriction and the
		// service-time limit are added only for the Dev type.
		List<LicenseValidationAction> actions = new ArrayList<LicenseValidationAction>();
		actions.add(new NotifyLicenseExpirationAction());
		actions.add(new DenyOfRequestAction());
		if(this.getLicenseType() == LicenseType.Dev){
			actions.add(new RestrictRequestIPAction());
			actions.add(new ServiceTimeLimitationAction());
		}
		return actions;
	}

	@Override
	public String getProject() {
		return this.licensedProject;
	}

	@Override
	public String getCustomer() {
		return this.licensedCustomer;
	}

	@Override
	public java.sql.Date getExpiringDate() {
		return this.expiringDate;
	}

	@Override
	public String getSignature() {
		return this.signature;
	}

	@Override
	public Document getDoc() {
		return this.document;
	}
	
}
