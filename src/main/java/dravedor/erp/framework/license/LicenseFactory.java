/*
 * Builds the license object for an id. The "gongqios" id yields a DravedorOSLicense whose bytes
 * come from the license file, or, on a Domain-role node, from config values first and the file
 * second. Every other id yields a DravedorLicenseV1 built from the file path. A read error is
 * logged as a warning and leaves the bytes null, so the license is built with no content instead
 * of failing.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.os.core.DravedorOSConfigService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

final class LicenseFactory {
  private static Logger log = Logger.getLogger(LicenseFactory.class);

  public static DravedorLicense createLicense(String file, String id) {
    if ("gongqios".equalsIgnoreCase(id)) {
      DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
      // On the DravedorOS role the file is the only source, and a missing file passes null bytes
      // to the license.
      if (environment.getRole() == DravedorEnvironment.Role.DravedorOS) {
        Path licensePath = Paths.get(file);
        byte[] licenseBytes = null;
        if (Files.exists(licensePath)) {
          try {
            licenseBytes = Files.readAllBytes(licensePath);
          } catch (IOException e) {
            log.warn(String.format("读取许可文件内容错误：%s", file), e);
          }
        }
        return new DravedorOSLicense(licenseBytes, id);
      } else if (environment.getRole() == DravedorEnvironment.Role.Domain) {      
        byte[] licenseBytes = null;
        
        String licenseStatus = ObjectContainer.getInstance(DravedorOSConfigService.class).getConfig("DravedorOS.License.Status");
        String licenseBytesBase64 = ObjectContainer.getInstance(DravedorOSConfigService.class).getConfig("DravedorOS.License.Bytes");
        // Config bytes are used only when the status is non-blank and not LicenseNotFound, and the
        // Base64 text is non-blank. Enum valueOf throws IllegalArgumentException when the status
        // text names no constant.
        if (StringUtils.isNotBlank(licenseStatus) && LicenseStatus.valueOf(licenseStatus) != LicenseStatus.LicenseNotFound && StringUtils.isNotBlank(licenseBytesBase64)) {
          licenseBytes = Base64.decodeBase64(licenseBytesBase64);
        } 
        
        // Falls back to the file both when the config gave nothing and when its Base64 decoded to
        // an empty array.
        if (licenseBytes == null || licenseBytes.length == 0) {
          Path licensePath = Paths.get(file);
          if (Files.exists(licensePath)) {
            try {
              licenseBytes = Files.readAllBytes(licensePath);
            } catch (IOException e) {
              log.warn(String.format("读取许可文件内容错误：%s", file), e);
            }
          }
        }     
        
        return new DravedorOSLicense(licenseBytes, id);
      }
      // Any other role gets a license with null bytes, and no file is read.
      return new DravedorOSLicense(null, id);
    } else {
      log.debug(String.format("根据文件%s为%s生成License实例", file, id));
      return new DravedorLicenseV1(file, id);
    }
  }
}
