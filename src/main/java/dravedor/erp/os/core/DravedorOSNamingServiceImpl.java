/*
 * Registers the running process with a Nacos naming server and looks up registered instances. The
 * constructor reads the role from the environment. A DravedorOS role registers under the
 * DravedorOS service. A Domain role registers under DravedorDomain, with its configured name as
 * metadata. Any other role leaves the Nacos client null, so every lookup throws through
 * ensureInitialized. Configuration is read once in the constructor, which then adds the object as
 * a server listener. serverStarted registers the prepared Instance, and serverStopping deregisters
 * it and shuts the client down. Lookups return each healthy instance as a string map of its
 * metadata plus ip and port.
 */
package dravedor.erp.os.core;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment.Role;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerListenerManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * DravedorOS命名服务实现类：DravedorOS注册为服务DravedorOS，各数字域注册为服务DravedorDomain的实例（元数据name为数字域名称）。
 * 服务器启动完成时注册当前实例，关闭时注销。
 * 配置：os-configuration的dravedor.os.ip、dravedor.os.port；domain-configuration的dravedor.domain.name、dravedor.domain.ip、dravedor.domain.port
 */
class DravedorOSNamingServiceImpl implements DravedorOSNamingService, ServerListener
{
	private static Logger log = Logger.getLogger(DravedorOSNamingServiceImpl.class);

	static final String SERVICE_DRAVEDOROS = "DravedorOS";
	static final String SERVICE_DOMAIN = "DravedorDomain";
	static final String METADATA_NAME = "name";

	/**
	 * Stays DEFAULT_GROUP unless nacos.group is non-blank. The same group is used for registering
	 * and for every lookup, so processes see each other only when their groups match.
	 */
	private String group = "DEFAULT_GROUP";
	/**
	 * Null whenever the role is neither DravedorOS nor Domain; ensureInitialized checks it before
	 * every lookup.
	 */
	private NamingService nacosNamingService;
	private Role environmentRole;
	private String serviceName;
	/**
	 * Built once in the constructor and passed unchanged to both register and deregister, so the
	 * same ip, port and metadata are removed at shutdown.
	 */
	private Instance instance;

	DravedorOSNamingServiceImpl()
	{
		this.environmentRole = ObjectContainer.getInstance(DravedorEnvironment.class).getRole();
		// The early return leaves serviceName, instance and nacosNamingService null, and the
		// object is not added as a server listener.
		if (environmentRole != Role.DravedorOS && environmentRole != Role.Domain)
		{
			// 仅在GongqiOS或Domain模式下才启用命名服务
			log.debug("当前环境未检测到GongqiOS相关配置，未初始化GongqiOS命名服务");
			return;
		}
		log.info("初始化GongqiOS命名服务");

		ConfigurationSection configurationSection;
		String prefix;
		String name;
		if (environmentRole == Role.DravedorOS)
		{
			configurationSection = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("os-configuration");
			prefix = "dravedor.os.";
			serviceName = SERVICE_DRAVEDOROS;
			// DravedorOS needs no configured name; its metadata name is the service name itself.
			name = SERVICE_DRAVEDOROS;
		}
		else
		{
			configurationSection = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("domain-configuration");
			prefix = "dravedor.domain.";
			serviceName = SERVICE_DOMAIN;
			// A domain must configure dravedor.domain.name; it becomes the metadata name that
			// getDomain and getCurrentDomain match on.
			name = requireProperty(configurationSection, prefix + "name");
		}

		// The address is read from the role's own section, so os-configuration and
		// domain-configuration each need their own nacos.serverAddr.
		String nacosServerAddr = requireProperty(configurationSection, "nacos.serverAddr");
		if (StringUtils.isNotBlank(configurationSection.getProperty("nacos.group")))
		{
			group = configurationSection.getProperty("nacos.group");
		}

		instance = new Instance();
		instance.setIp(requireProperty(configurationSection, prefix + "ip"));
		try
		{
			// requireProperty trims before parsing, so " 8080 " parses as 8080. A value such as
			// "80a" raises NumberFormatException, which is rethrown as an ERPException naming the
			// key, e.g. dravedor.domain.port.
			instance.setPort(Integer.parseInt(requireProperty(configurationSection, prefix + "port")));
		}
		catch (NumberFormatException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml配置项%sport不是有效的端口", prefix), e);
		}
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put(METADATA_NAME, name);
		instance.setMetadata(metadata);

		try
		{
			Properties properties = new Properties();
			properties.put("serverAddr", nacosServerAddr);
			// A NacosException from client creation becomes an ERPException, so construction fails
			// instead of leaving a half-built object.
			nacosNamingService = NamingFactory.createNamingService(properties);
		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, "DravedorOS命名服务初始化错误", e);
		}

		// Added as a listener only after every setting has passed, so only a fully built object
		// receives start and stop calls from here.
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(this);
	}

	/**
	 * Returns the trimmed value. Throws an ERPException naming the key when the value is missing,
	 * empty or whitespace only.
	 */
	private static String requireProperty(ConfigurationSection configurationSection, String propertyName)
	{
		String value = configurationSection.getProperty(propertyName);
		if (StringUtils.isBlank(value))
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml未配置%s", propertyName));
		}
		return value.trim();
	}

	@Override
	public void serverStarted()
	{
		try
		{
			// A registration failure propagates out of serverStarted as an ERPException.
			nacosNamingService.registerInstance(serviceName, group, instance);
			log.info(String.format("注册服务%s：%s:%d", instance.getMetadata().get(METADATA_NAME), instance.getIp(), instance.getPort()));
		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册服务错误：%s", instance.getMetadata().get(METADATA_NAME)), e);
		}
	}

	@Override
	public void serverStopping()
	{
		try
		{
			// A deregistration failure is only logged, so shutdown continues and the client is
			// still shut down.
			nacosNamingService.deregisterInstance(serviceName, group, instance);
		}
		catch (NacosException e)
		{
			log.warn(String.format("注销服务错误：%s", instance.getMetadata().get(METADATA_NAME)), e);
		}
		finally
		{
			try
			{
				nacosNamingService.shutDown(); // 注销失败也关闭命名客户端
			}
			catch (NacosException e)
			{
				log.warn("关闭命名服务错误", e);
			}
		}
	}

	@Override
	public Optional<Map<String, String>> getDravedorOS()
	{
		// When several DravedorOS instances are healthy, this returns the first in the list Nacos
		// gives back. It returns an empty Optional when there are none.
		return selectInstances(SERVICE_DRAVEDOROS).stream().findFirst();
	}

	@Override
	public Optional<Map<String, String>> getDomain(String domainName)
	{
		// Fetches every healthy domain and compares name metadata. Because selectInstances
		// defaults a missing name to the service name, an unnamed domain matches only
		// "DravedorDomain". A null domainName gives an empty result.
		return getAllDomain().stream().filter(domain -> domain.get(METADATA_NAME).equals(domainName)).findFirst();
	}

	@Override
	public Optional<Map<String, String>> getCurrentDomain()
	{
		ensureInitialized();
		if (environmentRole == Role.DravedorOS)
		{
			return getDravedorOS();
		}
		// For a Domain role, this looks itself up through Nacos by its configured name. It is
		// therefore empty before serverStarted registers it, or while it is unhealthy.
		return getDomain(instance.getMetadata().get(METADATA_NAME));
	}

	@Override
	public List<Map<String, String>> getAllDomain()
	{
		return selectInstances(SERVICE_DOMAIN);
	}

	// 查询服务的健康实例，每个实例以Map表示（元数据及ip、port）
	private List<Map<String, String>> selectInstances(String service)
	{
		ensureInitialized();
		try
		{
			// healthy=true returns only healthy instances. subscribe=false queries the server
			// directly instead of subscribing.
			return nacosNamingService.selectInstances(service, group, true, false).stream().map(serviceInstance -> {
				// Copies the metadata into a new map, so adding ip and port leaves the returned
				// Instance untouched.
				Map<String, String> map = new HashMap<String, String>(serviceInstance.getMetadata());
				// Keeps a registered name and only fills a missing one; a DravedorOS instance
				// without metadata gets name=DravedorOS.
				map.putIfAbsent(METADATA_NAME, service);
				// ip and port overwrite any metadata entries with the same keys.
				map.put("ip", serviceInstance.getIp());
				map.put("port", String.valueOf(serviceInstance.getPort()));
				return map;
			}).collect(Collectors.toList());
		}
		catch (NacosException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取服务注册信息错误：%s", service), e);
		}
	}

	private void ensureInitialized()
	{
		if (nacosNamingService == null)
		{
			throw new ERPException(ERPExceptionType.ERROR, "DravedorOS命名服务未初始化");
		}
	}
}
