/*
 * Provides named configuration items backed by a Nacos config service. The constructor reads the
 * Nacos address and group from the configuration section for the current role, and a DravedorOS
 * node then publishes its license state. For any role other than DravedorOS or Domain it returns
 * early and the service stays unset, so every later call fails in ensureInitialized. Publish and
 * remove put DravedorOS-owned ids under the "DravedorOS." prefix, and only a DravedorOS node may
 * write or remove such ids.
 */
package dravedor.erp.os.core;

import com.alibaba.nacos.api.config.ConfigFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment.Role;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorOSLicense;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.license.LicenseStatus;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * DravedorOS配置服务实现类
 *
 */
class DravedorOSConfigServiceImpl implements DravedorOSConfigService
{
	private static Logger log = Logger.getLogger(DravedorOSConfigServiceImpl.class);

	/**
	 * This Nacos group is used by every call. It is replaced by nacos.group when that property is
	 * non-blank.
	 */
	private String group = "DEFAULT_GROUP";
	private ConfigService nacosConfigService;
	private Role environmentRole;

	DravedorOSConfigServiceImpl()
	{
		this.environmentRole = ObjectContainer.getInstance(DravedorEnvironment.class).getRole();
		if (environmentRole == Role.DravedorOS || environmentRole == Role.Domain)
		{
			log.info("初始化GongqiOS配置服务");
		}
		else
		{
			// 仅在GongqiOS或Domain模式下才启用配置服务
			log.debug("当前环境未检测到GongqiOS相关配置，未初始化GongqiOS配置服务");
			return;
		}

		Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
		ConfigurationSection configurationSection = null;
		if (environmentRole == Role.DravedorOS)
		{
			configurationSection = configuration.getSection("os-configuration");
		}
		else
		{
			configurationSection = configuration.getSection("domain-configuration");
		}

		String nacosServerAddr = configurationSection.getProperty("nacos.serverAddr");
		if (StringUtils.isBlank(nacosServerAddr))
		{
			throw new ERPException(ERPExceptionType.ERROR, "Config.xml未配置Nacos服务地址nacos.serverAddr");
		}

		if (StringUtils.isNotBlank(configurationSection.getProperty("nacos.group")))
		{
			group = configurationSection.getProperty("nacos.group");
		}

		try
		{
			Properties properties = new Properties();
			properties.put("serverAddr", nacosServerAddr);

			// Existing cache data for this group is deleted first. If deletion fails, a fresh
			// random directory is used instead of the undeleted one.
			File cacheDir = new File(FrameworkEnvironment.getTmpDir(), "/nacos/config/" + group);
			if (cacheDir.exists())
			{
				try
				{
					FileUtils.deleteDirectory(cacheDir);
				}
				catch (IOException e)
				{
					cacheDir = new File(FrameworkEnvironment.getTmpDir(), "/nacos/naming/" + UUID.randomUUID().toString());
				}
			}
			cacheDir.mkdirs();
			System.setProperty("com.alibaba.nacos.naming.cache.dir", cacheDir.getAbsolutePath());

			nacosConfigService = ConfigFactory.createConfigService(properties);
		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, "DravedorOS配置服务初始化错误", e);
		}

		if (environmentRole == Role.DravedorOS)
		{
			// 仅GongqiOS发布许可证状态
			DravedorOSLicense dravedorOSLicense = LicenseManager.getDravedorOSLicense();

			// These values go through publishConfig, so on this node the ids become
			// "DravedorOS.License.Status" and "DravedorOS.License.Bytes". The bytes are published
			// only when a license was found.
			publishConfig("License.Status", dravedorOSLicense.getLicenseStatus().name());
			if (dravedorOSLicense.getLicenseStatus() != LicenseStatus.LicenseNotFound)
			{
				// 注册GongqiOS许可证
				publishConfig("License.Bytes", Base64.encodeBase64String(dravedorOSLicense.getLicenseBytes()));
			}
		}
	}

	@Override
	public String getConfig(String dataId, long timeoutMs)
	{
		this.ensureInitialized();

		if (StringUtils.isBlank(dataId))
		{
			throw new ERPException(ERPExceptionType.ERROR, "数据项名称dataId不允许为空");
		}

		try
		{
			// The id is passed through unchanged, so reading a DravedorOS item needs the full
			// prefixed id.
			return nacosConfigService.getConfig(dataId, group, timeoutMs);
		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取数据配置错误：%s", dataId));
		}
	}

	@Override
	public boolean publishConfig(String dataId, String dataValue)
	{
		this.ensureInitialized();

		try
		{
			if (environmentRole == Role.DravedorOS)
			{
				// The prefix match ignores case, and the stored prefix is rewritten to its
				// canonical form: "dravedoros.Mode" and "Mode" both become "DravedorOS.Mode".
				if (dataId.toLowerCase().startsWith(DATAID_PREFIX_GONGQIOS.toLowerCase()))
				{
					return nacosConfigService.publishConfig(DATAID_PREFIX_GONGQIOS + dataId.substring(DATAID_PREFIX_GONGQIOS.length()), group, dataValue);
				}
				else
				{
					return nacosConfigService.publishConfig(DATAID_PREFIX_GONGQIOS + dataId, group, dataValue);
				}
			}
			else
			{
				// Nodes other than DravedorOS may not write ids starting with the prefix in any
				// letter case. Their other ids go to Nacos unchanged.
				if (dataId.toLowerCase().startsWith(DATAID_PREFIX_GONGQIOS.toLowerCase()))
				{
					throw new ERPException(ERPExceptionType.ERROR, String.format("仅允许GongqiOS数据项以%s开头", DATAID_PREFIX_GONGQIOS));
				}
				else
				{
					return nacosConfigService.publishConfig(dataId, group, dataValue);
				}
			}

		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("发布数据配置错误：%s=%s", dataId, dataValue), e);
		}
	}

	@Override
	public boolean removeConfig(String dataId)
	{
		this.ensureInitialized();

		if (StringUtils.isBlank(dataId))
		{
			throw new ERPException(ERPExceptionType.ERROR, "数据项名称dataId不允许为空");
		}
		else if (dataId.toLowerCase().startsWith(DATAID_PREFIX_GONGQIOS.toLowerCase()) && environmentRole != Role.DravedorOS)
		{
			throw new ERPException(ERPExceptionType.ERROR, "DravedorOS配置项仅允许GongqiOS进行修改");
		}

		try
		{
			if (environmentRole == Role.DravedorOS)
			{
				// 与发布时一致，GongqiOS的数据项带前缀
				dataId = DATAID_PREFIX_GONGQIOS + (dataId.toLowerCase().startsWith(DATAID_PREFIX_GONGQIOS.toLowerCase()) ? dataId.substring(DATAID_PREFIX_GONGQIOS.length()) : dataId);
			}
			return nacosConfigService.removeConfig(dataId, group);
		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("移除数据配置错误：%s", dataId));
		}

	}

	/**
	 * Precondition of every public method; it fails when the constructor returned early for an
	 * unsupported role.
	 */
	private void ensureInitialized()
	{
		if (nacosConfigService == null)
		{
			throw new ERPException(ERPExceptionType.ERROR, "DravedorOS配置服务未初始化");
		}
	}
}
