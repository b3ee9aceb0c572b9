/*
 * Reads framework settings from the DravedorEnvironment in the object container, caches each one
 * in a static field, and falls back to a default when a value is absent. Because cached values
 * live as long as the class, configuration changes made after the first read are not seen. The
 * temp directory is the only setting that is not cached.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FrameworkEnvironment {

	private static Logger log = Logger.getLogger(FrameworkEnvironment.class);

	/**
	 * Null means not read yet; each cache is filled by the first call to its getter.
	 */
	private static File DravedorDir = null;

	private static File ContainerDir = null;

	private static Boolean debug = null;

	private static UserSessionStoreType sessionStoreType = null;

	private static Integer jsonCompressLength = null;

	private static String wildcardCharacter;

	private static String singleWildcardCharacter;

	private static String objectsSolutionName;

	/**
	 * A missing property gives 100 * 1024 = 102400. A non-numeric value makes Integer.valueOf
	 * throw before anything is cached, so every later call reads the value and fails again.
	 */
	public static int getJsoncompressLength() {
		if (jsonCompressLength == null) {
			String propertyValue = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.web.jsoncompress_length");
			if (propertyValue == null) {
				jsonCompressLength = 100 * 1024;
			} else {
				jsonCompressLength = Integer.valueOf(propertyValue);
			}
		}

		return jsonCompressLength;
	}

	/**
	 * A blank or missing value falls back to *. Other values are trimmed, so " % " becomes %.
	 */
	public static String getQueryWildcardCharacter() {
		if (wildcardCharacter == null) {
			String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.query.wildcard_character");
			if (StringUtils.isNotBlank(value)) {
				wildcardCharacter = value.trim();
			} else {
				wildcardCharacter = "*";
			}
		}

		return wildcardCharacter;
	}

	/**
	 * Follows the same rule as the multi-character wildcard, including the * default.
	 */
	public static String getQuerySingleWildcardCharacter() {
		if (singleWildcardCharacter == null) {
			String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.query.single_wildcard_character");
			if (StringUtils.isNotBlank(value)) {
				singleWildcardCharacter = value.trim();
			} else {
				singleWildcardCharacter = "*";
			}
		}

		return singleWildcardCharacter;
	}

	/**
	 * Not cached: each call asks the environment again.
	 */
	public static synchronized File getTmpDir() {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
	}

	public synchronized static File getDravedorDir() {
		if (DravedorDir == null) {
			DravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
		}
		return DravedorDir;
	}

	/**
	 * Boolean.valueOf yields true only for the text true in any letter case. A missing property,
	 * or any other text, is cached as false.
	 */
	public synchronized static boolean isDebug() {
		if (debug == null) {
			debug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.core.debug"));
		}

		return debug;
	}

	/**
	 * Falls back to Memory when the section is missing, the property is blank, or valueOf rejects
	 * the value. valueOf needs an exact, case-sensitive constant name, and a rejected value is
	 * also logged as a warning.
	 */
	public synchronized static UserSessionStoreType getUserSessionStoreType() {
		if (sessionStoreType == null) {
			ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("session-configuration");
			if (section == null) {
				sessionStoreType = UserSessionStoreType.Memory;
				return sessionStoreType;
			}

			String value = section.getProperty("dravedor.framework.security.session.store");
			if (StringUtils.isNotBlank(value)) {
				try {
					sessionStoreType = UserSessionStoreType.valueOf(value);
				} catch (Exception e) {
					log.warn(String.format("%s无效的属性值%s", "dravedor.framework.security.session.store", value), e);
					sessionStoreType = UserSessionStoreType.Memory;
				}
			} else {
				sessionStoreType = UserSessionStoreType.Memory;
			}
		}

		return sessionStoreType;
	}

	/**
	 * The default is returned but never stored, so while the property is absent the configuration
	 * is read on every call.
	 */
	public synchronized static String getObjectsSolutionName() {
		if (objectsSolutionName == null) {
			objectsSolutionName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.objects.solutionname");
		}
		if (objectsSolutionName == null) {
			return "dravedor.df.basedata";
		} else {
			return objectsSolutionName;
		}

	}

	private static String webAnonymousUserId;

	/**
	 * Tests for blank rather than null, so a blank configured value is replaced by admin, and
	 * admin is what gets cached.
	 */
	public static String getWebAnonymousUserId() {
		if (StringUtils.isBlank(webAnonymousUserId)) {
			webAnonymousUserId = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.web.anonymous.userId");
			if (StringUtils.isBlank(webAnonymousUserId)) {
				webAnonymousUserId = "admin";
			}
		}
		return webAnonymousUserId;
	}
}
