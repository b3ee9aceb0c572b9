/*
 * Drives platform startup and shutdown as a fixed sequence of static steps over shared managers.
 * start prepares a fresh temp directory and start id, registers each module's objects, validates
 * the license, initializes the managers, data areas, solutions and web manager, then publishes a
 * started event and logs a summary. stop tears these down in roughly reverse order. State, start
 * time, start id and startup duration live in static volatile fields that these steps write and
 * the getters read.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.platformlog.PlatformLog;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;
import dravedor.erp.os.core.DravedorOSManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

/**
 * 全局处理对象，集中处理系统的启动和停止
 * 
 */
public class ERPServer {

	public static enum RunMode {
		DOMAIN, STANDALONE
	}

	public static enum State {
		STARTING, RUNNING, STARTFAIL, STOPPING, STOPPED
	}

	private static Logger log = Logger.getLogger(ERPServer.class);

	/**
	 * Null until start runs. prepareEnvironment sets STARTING, RUNNING is set only after the
	 * started event, and STARTFAIL is set when start catches a Throwable.
	 */
	private static volatile State state;

	private static volatile long startingTimeMillis;
	
	//启动持续时间
	private static volatile long startupDurationTime;

	private static volatile String startId;

	private static RunMode runMode;

	/**
	 * Every module registers its objects before any init call, and the license check sits between
	 * the two phases, so if validation throws, no manager is initialized. Any Throwable, errors
	 * included, is logged and turned into a false return with state STARTFAIL instead of
	 * propagating.
	 */
	public static boolean start(ServletContext servletContext) {
		try {
			log.info("数字域开始启动...");

			prepareEnvironment(servletContext);

			FrameworkManager.registerObjects();
			ERPServerManager.registerServices(servletContext);

			GOTModelManager.registerObjects();
			DravedorOSManager.registerObjects();

			LicenseManager.validate();

			FrameworkManager.init();
			ERPServerManager.init();

			GOTModelManager.init();

			ERPServerManager.initDataAreaManager();

			// 加载解决方案前切换到当前层的上下文类装载器
			Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
			// Solutions load after the data areas are initialized and before the web manager,
			// using the layer class loader set just above.
			ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();

			// 初始化数字域WebManager
			ERPServerManager.initWebManager();

			// Reached only when every earlier step succeeded. A debug-mode failure inside it is
			// rethrown and lands in the catch below.
			onServerStarted();

			log.info("数字域启动成功!");

			return true;
		} catch (Throwable e) {
			log.error("数字域启动错误", e);
			state = State.STARTFAIL;
			return false;
		} finally {
			// Runs on both success and failure.
			System.gc();
		}
	}

	private static void prepareEnvironment(ServletContext servletContext) {
		state = State.STARTING;
		startingTimeMillis = System.currentTimeMillis();
		
		startId = UUID.randomUUID().toString();
		// Druid
		// 默认所有mysql数据库连接放入后台的测试列表中，使用validationQuery来检查连接处于活跃状态，如果有更复杂的检查逻辑那么考虑配置为
		// false 也就是通过JDBC来实现isValid()的功能
		System.setProperty("druid.mysql.usePingMethod", "false");

		// The container root's real path is published as a system property. If the servlet
		// container cannot map it, getRealPath returns null and setProperty throws
		// NullPointerException, which start reports as a failed startup.
		System.setProperty("g3.container.dir", servletContext.getRealPath("/"));

		// A leftover DravedorERP directory under java.io.tmpdir is deleted so each start begins
		// empty. If deletion throws, this run uses a directory under the same tmpdir named by a
		// random UUID instead.
		File tempDir = new File(System.getProperty("java.io.tmpdir"), "DravedorERP");
		try {
			if (tempDir.exists()) {
				FileUtils.deleteDirectory(tempDir);
			}

		} catch (IOException e) {
			File newTempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
			log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(),
					newTempDir.getAbsolutePath()), e);
			tempDir = newTempDir;
		}
		tempDir.mkdirs();

		FileUtils.setTempDirectory(tempDir);
	}

	/**
	 * Outside debug mode a listener error is only logged, so the server still becomes RUNNING. In
	 * debug mode the error is wrapped in ERPException and start fails.
	 */
	private static void onServerStarted() {
		// 发布ServerStartedEvent事件
		try {
			ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent());
		} catch (Exception e) {
			if (FrameworkEnvironment.isDebug()) {
				throw new ERPException(ERPExceptionType.ERROR, "ServerStartedEvent事件响应错误", e);
			}

			log.warn("ServerStartedEvent事件响应错误", e);
		}

		state = State.RUNNING;
		
		// Measured from the moment prepareEnvironment ran: starting at 1000 ms and reaching here
		// at 46000 ms gives 45000.
		startupDurationTime = System.currentTimeMillis() - startingTimeMillis;
		
		logStartupInfo();
	}

	/**
	 * Writes two startup records. The Startup logger gets a pipe-separated line of start id, start
	 * time to the millisecond, version, debug flag, IP, host name, and OS name plus version.
	 * PlatformLog gets the same facts, with the OS written as name/version. If the host lookup
	 * fails, both IP and host become unknown host.
	 */
	private static void logStartupInfo() {
		String iPAddress;
		String hostName;
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			iPAddress = inetAddress.getHostAddress();
			hostName = inetAddress.getHostName();
		} catch (UnknownHostException e) {
			iPAddress = "unknown host";
			hostName = "unknown host";
		}

		String separator = "|";
		StringBuilder logMessageBuilder = new StringBuilder();
		logMessageBuilder.append(getStartId()).append(separator)
				.append(DateTimeUtils.formatToMillisecond(new Date(getStartingTimeMillis()))).append(separator)
				.append(FrameworkVersion.getInstance().getVersion()).append(separator)
				.append(FrameworkEnvironment.isDebug()).append(separator).append(iPAddress).append(separator)
				.append(hostName).append(separator).append(System.getProperty("os.name")).append(" ")
				.append(System.getProperty("os.version"));

		Logger.getLogger("dravedor.erp.framework.logging.Startup").info(logMessageBuilder.toString());

		Properties props = System.getProperties();
		String operationSystem = props.getProperty("os.name") + "/" + props.getProperty("os.version");

		PlatformLog.logServerStart(getStartId(), FrameworkVersion.getInstance().getVersion(),
				FrameworkEnvironment.isDebug(), false, new Date(getStartingTimeMillis()), getStartupDurationTime(), iPAddress,
				hostName, operationSystem, "");
	}

	/**
	 * No step is guarded, so an exception in one step leaves the state at STOPPING and skips every
	 * step after it.
	 */
	public static void stop() {
		state = State.STOPPING;

		ApplicationEventHelper.publishApplicationEvent(new ServerStoppedEvent());

		ERPServerManager.destroyWebManager();

		ERPServerManager.destroyDataAreas();

		GOTModelManager.destroyModel();

		ERPServerManager.destroy();
		FrameworkManager.destroy();

		state = State.STOPPED;

		log.info("数字域关闭");
	}

	public static State getServerState() {
		return state;
	}

	public static long getStartingTimeMillis() {
		return startingTimeMillis;
	}

	public static String getStartId() {
		return startId;
	}
	
	public static RunMode getRunMode() {
		return runMode;
	}
	
	public static long getStartupDurationTime() {
		return startupDurationTime;
	}
	
	
}
