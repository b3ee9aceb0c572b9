/*
 * Resolves the server's root directory once, at construction, and derives the container directory
 * and a Temp directory from it, creating Temp if absent. The root comes from the g3.dir property,
 * or else three levels above g3.container.dir, or else from user.dir. The configuration is parsed
 * lazily from WEB-INF/config/Config.xml under the container directory and then reused.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * 封装g3服务端环境的实现类
 */
abstract class DravedorServerEnvironmentImpl implements DravedorEnvironment {

	private static Logger log = Logger.getLogger(DravedorServerEnvironmentImpl.class);

	/** 路径 */
	private File containerDir, dravedorDir, tmpDir;
	/** 配置文件 */
	private Configuration configuration;

	public DravedorServerEnvironmentImpl() {
		File dravedorDir;
		String g3Dir = System.getProperty("g3.dir");
		// The property is used only if it names an existing directory; otherwise the next source
		// is tried.
		if (StringHelper.isNotBlank(g3Dir) && Files.exists(Paths.get(g3Dir))
				&& Files.isDirectory(Paths.get(g3Dir))) {
			dravedorDir = new File(g3Dir);
		} else {
			String g3ServerDir = System.getProperty("g3.container.dir");
			if (StringUtils.isNotBlank(g3ServerDir) && Files.exists(Paths.get(g3ServerDir))
					&& Files.isDirectory(Paths.get(g3ServerDir))) {
				// Example: a container directory of /opt/x/Project/Server/DravedorERP gives the
				// root /opt/x, matching the layout that initDirectories rebuilds.
				dravedorDir = new File(g3ServerDir).getParentFile().getParentFile().getParentFile();
			} else {
				// 设置根路径
				File file = new File(System.getProperty("user.dir"));
				// When the working directory is named Tomcat, its parent is the root; otherwise
				// its grandparent is.
				if (file.getName().equals("Tomcat")) { // 发布
					dravedorDir = file.getParentFile();
				} else {
					dravedorDir = file.getParentFile().getParentFile();
				}
			}
		}

		initDirectories(dravedorDir);
	}

	public DravedorServerEnvironmentImpl(File dravedorDir) {
		initDirectories(dravedorDir);
	}

	private void initDirectories(File dravedorDir) {
		log.info("环境根路径为：" + dravedorDir.getAbsolutePath());

		this.dravedorDir = dravedorDir;

		// The container path is always derived from the root, so it stays consistent whichever
		// source supplied the root.
		this.containerDir = new File(dravedorDir, "Project/Server/DravedorERP");
		log.info("容器基准路径为：" + this.containerDir.getAbsolutePath());

		this.tmpDir = new File(dravedorDir, "Temp");
		if (!this.tmpDir.exists()) {
			this.tmpDir.mkdirs();
		}
	}

	@Override
	public File getDravedorDir() {
		return dravedorDir;
	}

	@Override
	public File getContainerDir() {
		return containerDir;
	}

	@Override
	public File getTmpDir() {
		return tmpDir;
	}

	@Override
	public Configuration getConfiguration() {
		// Built on the first call and cached; while Config.xml is missing, every call throws a
		// WARN-level ERPException.
		if (configuration == null) {
			File configFile = new File(containerDir, "WEB-INF/config/Config.xml");
			if (!configFile.exists()) {
				throw new ERPException(ERPExceptionType.WARN, "Config.xml配置文件不存在！");
			}
			configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
		}
		return configuration;
	}
}
