/*
 * Caches one license per id, created through LicenseFactory from WEB-INF/DravedorLicense.xml under
 * the container directory. Every entry point is synchronized on the class, so creating or
 * replacing a cache entry happens one call at a time.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LicenseManager {
  private static Map<String, DravedorLicense> licenseCache = Collections.synchronizedMap(new HashMap<String, DravedorLicense>());
  /**
   * Resolved once at class load, so DravedorEnvironment must already be registered in
   * ObjectContainer by then.
   */
  private final static Path licensePath = new File(ObjectContainer.getInstance(DravedorEnvironment.class)
    .getContainerDir(), "/WEB-INF/DravedorLicense.xml").toPath();

  public synchronized static DravedorLicense getFrameworkLicense() {
    return getLicense("framework");
  }

  public synchronized static DravedorOSLicense getDravedorOSLicense() {
    // The cast holds because the factory returns a DravedorOSLicense for this id in every branch.
    return (DravedorOSLicense) getLicense("gongqios");
  }

  public synchronized static DravedorLicense getLicense(String id) {
    return loadLicense(id, false);
  }

  synchronized static DravedorLicense loadLicense(String id, boolean forceReload) {
    // Without forceReload the first instance stays for good, even one built with null bytes.
    if (!licenseCache.containsKey(id) || forceReload) {
      DravedorLicense license = LicenseFactory.createLicense(licensePath.toString(), id);
      licenseCache.put(id, license);
    }

    return licenseCache.get(id);
  }

  public synchronized static void validate() {
    getDravedorOSLicense().validate();
  }
}
