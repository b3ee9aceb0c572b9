/*
 * Groups the server-side setup steps that ERPServer.start and stop call in a fixed order.
 * registerServices puts service singletons and per-data-area types into the object containers, and
 * init fixes the time zone and the command type names. The remaining methods initialize or destroy
 * the data areas, the web manager and the database context. Several calls here look up objects
 * rather than register them, so they rely on registrations made earlier in startup.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.logging.Log4jBizLogAppenderImpl;
import dravedor.erp.framework.logging.Log4jMultiDataAreaBizLogAppenderImpl;
import dravedor.erp.framework.logging.LogServerListenerImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.bizlog.BizLogAppenderChain;
import dravedor.erp.framework.logging.bizlog.BizLogAppenderChainImpl;
import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.security.UserSessionCreatedLogging;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.erp.framework.security.UserSessionProviderManagerImpl;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.ClientLoggingServiceImpl;
import dravedor.erp.framework.services.TaskService;
import dravedor.erp.framework.services.TaskServiceImpl;
import dravedor.erp.framework.spring.WebManager;
import dravedor.erp.framework.spring.WebManagerImpl;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.tools.io.FileUpLoadManager;
import dravedor.erp.framework.tools.io.FileUpLoadManagerImpl;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.table.NumSeqManager;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;

class ERPServerManager {

	private static Logger log = Logger.getLogger(ERPServerManager.class);

	/**
	 * 注册服务
	 */
	public static void registerServices(ServletContext servletContext) {
		// Registers the server variant, which resolves layers from the layer root.
		ObjectContainer.registerInstance(LayerDefinationManager.class, new ERPServerLayerDefinationManager());
		// 注册日志appenderChain
		ObjectContainer.registerInstance(BizLogAppenderChain.class, new BizLogAppenderChainImpl());
		ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(new Log4jBizLogAppenderImpl());
		// One appender instance is shared three ways: as an appender in the biz log chain, as a
		// server listener and as a data area listener.
		Log4jMultiDataAreaBizLogAppenderImpl multiDataAreaBizLogAppender = new Log4jMultiDataAreaBizLogAppenderImpl();
		ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(multiDataAreaBizLogAppender);

		// The chain and this listener manager are each registered just before they are fetched, so
		// registration has to stay ahead of the lookups.
		ObjectContainer.registerInstance(ServerListenerManager.class, new ServerListenerManagerImpl());
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(new LogServerListenerImpl());
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(multiDataAreaBizLogAppender);
		// DataAreaListenerManager and ApplicationEventManager are only looked up here and never
		// registered, so they must already be available from an earlier startup step.
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(multiDataAreaBizLogAppender);

		// Keeps the ServletContext passed to start so that later code can reach it through the
		// container.
		ObjectContainer.registerInstance(ServletContextManager.class, new ServletContextManagerImpl(servletContext));
		ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());

		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(
				new UserSessionCreatedLogging());

		// 注册层类定位对象
		ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocatorForSolutionsImpl());

		// 注册会话管理
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());

		// 注册定时任务服务TaskService

		ObjectContainer.registerInstance(TaskService.class, new TaskServiceImpl());
		ObjectContainer.registerInstance(FileUpLoadManager.class, new FileUpLoadManagerImpl());
		ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingServiceImpl());
		ObjectContainer.registerInstance(FrontendDeployer.class, new FrontendDeployerImpl());
		ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManagerImpl());
		ObjectContainer.registerInstance(LayeredObjectFactory.class, new LayeredObjectFactoryImpl());

		// Resource objects and the per-data-area types are registered after all the singletons
		// above and before container extensions load.
		ResourceManager.registerObjects();

		registerDataAreaObjects();

		// 最后使用扩展方式，加载用户自定义的服务类型
		ObjectContainerExtensionLoader.loadERPContainerExtensions();
	}

	/**
	 * Registers interface-to-implementation class pairs rather than instances, one set per data
	 * area. NumSeqManager serves as its own implementation.
	 */
	private static void registerDataAreaObjects() {
		DataAreaObjectContainer.registerMultiDataAreaObjects(UserSessionManager.class, UserSessionManagerImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(WebSocketManager.class, WebSocketManagerImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(NumSeqManager.class, NumSeqManager.class);
	}

	/**
	 * 初始化管理对象
	 */
	public static void init() {
		// Reads the JVM default zone, records its ID (for example Asia/Shanghai) in user.timezone,
		// and sets it back as the default, so the zone in use is fixed explicitly.
		TimeZone timeZone = TimeZone.getDefault();
		System.setProperty("user.timezone", timeZone.getID());
		// 设置时区，可以正确的获取时区时间
		TimeZone.setDefault(timeZone);

		registerCommandTypes();

		reserveHookTwo();
	}

	/**
	 * Called after GOTModelManager.init in start, using the DataAreaManager already in the
	 * container.
	 */
	public static void initDataAreaManager() {
		ObjectContainer.getInstance(DataAreaManager.class).initDataAreas();
	}

	public static void destroyDataAreas() {
		ObjectContainer.getInstance(DataAreaManager.class).destroyDataAreas();
	}

	/**
	 * Setting the layer loader here as well means initialization uses it regardless of which
	 * loader the thread held before this call.
	 */
	public static void initWebManager() {
		// 初始化前切换到当前层的上下文类装载器
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ObjectContainer.getInstance(WebManager.class).initialize();
	}

	public static void destroyWebManager() {
		ObjectContainer.getInstance(WebManager.class).destroy();
	}

	/**
	 * Maps the type names used in commands to classes. Primitives keep their keyword, so int maps
	 * to int.class rather than Integer. Arrays use a [] suffix, and Map and List map to the
	 * interfaces.
	 */
	private static void registerCommandTypes() {
		CommandHelper.addClassType("byte", byte.class);
		CommandHelper.addClassType("long", long.class);
		CommandHelper.addClassType("String", String.class);
		CommandHelper.addClassType("boolean", boolean.class);
		CommandHelper.addClassType("double", double.class);
		CommandHelper.addClassType("int", int.class);
		CommandHelper.addClassType("Object", Object.class);

		CommandHelper.addClassType("byte[]", byte[].class);
		CommandHelper.addClassType("long[]", long[].class);
		CommandHelper.addClassType("String[]", String[].class);
		CommandHelper.addClassType("boolean[]", boolean[].class);
		CommandHelper.addClassType("double[]", double[].class);
		CommandHelper.addClassType("int[]", int[].class);
		CommandHelper.addClassType("Object[]", Object[].class);

		CommandHelper.addClassType("Map", Map.class);
		CommandHelper.addClassType("List", List.class);

		CommandHelper.addClassType("MessageObject", MessageObject.class);
	}

	private static void reserveHookOne() {
		// 预留备用
	}

	private static void reserveHookTwo() {
		// 预留备用
	}

	/**
	 * 停止管理对象
	 */
	public static void destroy() {
		// Only the database context is released here. ERPServer.stop calls this after the web
		// manager, the data areas and the model are destroyed.
		DatabaseManager.contextDestroyed();
	}
}
