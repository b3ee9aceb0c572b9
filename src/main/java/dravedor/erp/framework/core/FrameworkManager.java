/*
 * Drives framework startup and shutdown. registerObjects puts the core services into
 * ObjectContainer and then loads framework extensions; init must run after it, because init
 * fetches those services. init resolves layers and builds their loaders. For each layer it then
 * loads an optional Layer class through that layer's own loader and registers the layer's objects.
 * Only after every layer has registered does it call initialize on each one, lowest first. destroy
 * tears the layers down highest first and empties ObjectContainer.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 开放框架管理：注册框架服务，创建并初始化各层的Layer对象
 */
public class FrameworkManager {

	private static Logger log = Logger.getLogger(FrameworkManager.class);

	private static List<Layer> layers = new ArrayList<Layer>();

	public static void registerObjects() {
		ObjectContainer.registerInstance(DravedorEnvironment.class, new ERPServerEnvironment());
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactory());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManager());
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManager());
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManager());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolver());
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManager());
		ObjectContainer.registerInstance(SolutionLoaderManager.class, new SolutionLoaderManager());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager());

		// Runs after the built-in registrations; registerInstance replaces existing entries, so
		// any registration made here for one of the types above overrides the default.
		ObjectContainerExtensionLoader.loadFrameworkExtensions();
	}

	/**
	 * 解析层，创建层类装载器，创建各层Layer对象并初始化
	 */
	public static void init() {
		// LayerDefinationManager is not among the registrations above, and getInstance returns
		// null if nothing else registered it.
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		layerDefinationManager.resolveLayers();
		// Layers must be resolved before the loaders are built, because ClassLoaderManager.init
		// reads the layer list.
		ObjectContainer.getInstance(ClassLoaderManager.class).init();

		layers = new ArrayList<Layer>();
		for (LayerDefination layerDefination : layerDefinationManager.getLayers()) {
			// The class name is derived from the layer name through LAYER_CLASS_FULLNAME_FORMAT,
			// so each layer supplies at most one Layer class.
			String layerClassName = String.format(LayerConstants.LAYER_CLASS_FULLNAME_FORMAT, layerDefination.getLayerName());
			Class<?> layerClass;
			try {
				layerClass = ObjectContainer.getInstance(ClassLoaderManager.class)
						.getLayerClassLoader(layerDefination.getLayerName()).loadClass(layerClassName);
			} catch (ClassNotFoundException e) {
				// A layer without such a class is skipped silently and gets no Layer object.
				continue;
			}
			Layer layer = (Layer) ObjectContainer.newInstance(layerClass);
			layer.setLayerDefinition(layerDefination);
			layer.registerObjects();
			layers.add(layer);
		}
		// Initialization is a separate pass, so every layer's objects are registered before any
		// layer initializes.
		for (Layer layer : layers) {
			layer.initialize();
		}
	}

	public static void destroy() {
		// Walks the list in reverse, highest layer first; a failure is logged and does not stop
		// the remaining layers.
		for (int i = layers.size() - 1; i >= 0; i--) {
			try {
				layers.get(i).destroy();
			} catch (Exception e) {
				log.warn(String.format("层%s关闭错误", layers.get(i).getLayerName()), e);
			}
		}
		layers = new ArrayList<Layer>();
		// This also drops the services from registerObjects, so registerObjects must run again
		// before another init.
		ObjectContainer.clear();
	}
}
