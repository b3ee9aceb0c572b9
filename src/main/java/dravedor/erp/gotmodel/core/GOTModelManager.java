/*
 * Sets up the GOT model. registerObjects puts the model manager and the name resolver into the
 * object container and loads extensions, so it must run before init, which reads those instances.
 * init maps each layer's model directory to its layer name, then loads every model directory the
 * solution loader lists, in that list's order, tagging each with its layer and, for solution
 * directories, the owner name. destroyModel clears the loaded model when a manager exists.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ObjectContainerExtensionLoader;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * GOT模型管理：注册模型服务，启动时按层从低到高读取各层及其解决方案(插件、扩展)的模型。
 */
public class GOTModelManager {

	private static Logger log = Logger.getLogger(GOTModelManager.class);

	public static void registerObjects() {
		ObjectContainer.registerInstance(GOTManager.class, new GOTManager());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManager());

		ObjectContainerExtensionLoader.loadGOTModelExtensions();
	}

	/**
	 * 按层从低到高读取模型目录(SolutionLoaderManager.getModelDirs)：层目录/model 为层的模型，
	 * 层目录/应用(插件、扩展)/model 为该应用(插件、扩展)的模型
	 */
	public static void init() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		Map<File, String> layerModelDirs = new HashMap<File, String>();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			// Absolute files are the keys, so a directory given in relative form by one manager
			// still matches the absolute form from the other.
			layerModelDirs.put(layer.getModelDir().getAbsoluteFile(), layer.getLayerName());
		}
		for (File modelDir : ObjectContainer.getInstance(SolutionLoaderManager.class).getModelDirs()) {
			String layerName = layerModelDirs.get(modelDir.getAbsoluteFile());
			File ownerDir = modelDir.getAbsoluteFile().getParentFile();
			if (layerName != null) {
				gotManager.loadModel(modelDir, layerName, null);
			} else {
				// For <layer dir>/<owner>/model the owner directory names the owner and its
				// parent's folder name is used as the layer; e.g. .../usr/sales/model loads with
				// layer "usr" and owner "sales".
				gotManager.loadModel(modelDir, ownerDir.getParentFile().getName(), ownerDir.getName());
			}
		}
		log.info(String.format("GOT模型加载完成，共%d个实体", gotManager.getEntityCount()));
	}

	public static void destroyModel() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		if (gotManager != null) {
			gotManager.clear();
		}
	}
}
