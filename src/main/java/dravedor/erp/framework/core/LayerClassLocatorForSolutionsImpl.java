/*
 * Resolves GOT model entities, or fully qualified layer class names, to a loaded Class by
 * searching from the current layer down through each lower layer until one of them holds the
 * class. Every public lookup first turns its input into a pattern with %s in place of the layer
 * segment, and that pattern keys a shared cache, so one load serves every later request that maps
 * to it. Solution entities live under their solution package instead of dravedor.erp. Plugin
 * entities created in plg and modified in ext are redirected to the package of the solution that
 * owns the plugin. All public methods are synchronized because they share the cache map.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("rawtypes")
class LayerClassLocatorForSolutionsImpl implements LayerClassLocator {

	/**
	 * Keyed by layer pattern, not by concrete name, so an entry holds whatever class the first
	 * walk down the layer chain found; only resetAll clears it.
	 */
	private Map<String, Class<?>> layerClassCache = new HashMap<String, Class<?>>();
	public LayerClassLocatorForSolutionsImpl(){
		
	}

	
	@Override
	public synchronized Class<?> getLayerClass(LayerClassType classType,
			String entityName) {
		//首先根据classType确定实体类型
		EntityType entityType = EntityType.valueOf(classType.toString());
		GOT_Entity entityNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);	
		
		//校验实体节点时，兼容实体name中的DataType_、MenuItem_前缀
		String name = entityName;
		if(entityType == EntityType.DataType){
			if(entityName.startsWith("DataType_")){
				name = entityName.substring("DataType_".length());
			}
		} else if(entityType == EntityType.MenuItem){
			if(entityName.startsWith("MenuItem_")){
				name = entityName.substring("MenuItem_".length());
			}
		}
	
		//判断实体节点是否存在
		if (ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, name) == null) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("GOT【%s】实体节点【%s】Class类不存在", entityType, entityName));
		} 
		
		String solutionBasePackage = null;
		// The simple name and the solution flag are taken from the unstripped entityName.
		String entitySimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(entityName);
		boolean isSolutionEntity = ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName);
		/**
		 * 获取实体节点Class，插件中被扩展修改的节点使用其所属解决方案的包
		 */
		if(isSolutionEntity){
			// These literals equal SOLUTION_PLUGIN_LAYER and SOLUTION_EXTENSION_LAYER: a plugin
			// node customised in the extension layer gets its classes from the solution that owns
			// the plugin.
			if( "plg".equals(entityNode.getCreatedLayer()) 
					&& "ext".equals(entityNode.getModifiedLayer())){
				// The plugin name is the entity id without its last segment, e.g. id
				// "s.p.plug.Order" gives plugin "s.p.plug".
				String solutionPluginName = entityNode.getId().substring(0, entityNode.getId().lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = 
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				solutionBasePackage = solutionPluginDefinition.getSolutionName();
			} else{
				// Otherwise the package is the id minus its last segment, e.g. "s.p.Order" gives
				// "s.p".
				solutionBasePackage = entityNode.getId().substring(0, entityNode.getId().lastIndexOf("."));
			}
		}
		// Goes back to LayerClassType so buildClassFullName can switch on it; the returned string
		// is already a %s pattern.
		String classFullNamePattern = buildClassFullName(LayerClassType.valueOf(entityType.toString()), entitySimpleName, isSolutionEntity, solutionBasePackage);
		// Only a successful load is cached; loadLayerClass throws when no layer has the class, so
		// a miss stores nothing and the next call tries again.
		if (!layerClassCache.containsKey(classFullNamePattern)) {
			Class layerClass = loadLayerClass(classFullNamePattern);
			layerClassCache.put(classFullNamePattern, layerClass);
		}
		return layerClassCache.get(classFullNamePattern);
	}

	@Override
	public synchronized Class<?> getLayerClass(String classFullName){
		// The input must contain ".layers." followed by a layer segment and a further dot; the
		// layer segment is replaced whatever its value.
		String classFullNamePattern = toLayerPattern(classFullName);
		if (!layerClassCache.containsKey(classFullNamePattern)) {			
			Class layerClass = loadLayerClass(classFullNamePattern);
			layerClassCache.put(classFullNamePattern, layerClass);
		}
		return layerClassCache.get(classFullNamePattern);
	}

	/**
	 * Splits a name like "a.b.layers.plg.tables.base.Base_Order" into prefix "a.b", layer "plg"
	 * and suffix "tables.base.Base_Order". For plg classes under datatypes, tables, forms or
	 * classes it rebuilds the entity name, here "a.b.Order". If the plugin's solution has an
	 * extension and that entity was created in plg and modified in ext, it returns
	 * "<solution>.layers.%s.tables.base.Base_Order". Otherwise it returns
	 * "a.b.layers.%s.tables.base.Base_Order".
	 */
	private static String toLayerPattern(String classFullName) {
		// 取得layer的起始位置
		int layerNameStartIndex = classFullName.indexOf(".layers.") + ".layers.".length();
		int layerNameEndIndex = layerNameStartIndex + classFullName.substring(layerNameStartIndex).indexOf(".");
		String prefix = classFullName.substring(0, classFullName.indexOf(".layers."));
		String layerName = classFullName.substring(layerNameStartIndex, layerNameEndIndex);
		String suffix = classFullName.substring(layerNameEndIndex + 1);
		//优先检查是否存在插件模块实体定制开发扩展的情况
		if(LayerConstants.SOLUTION_PLUGIN_LAYER.equals(layerName)){
			//当前类为插件模块实体类，判断是否model节点为定制开发节点
			String pluginName = prefix;
			// For plg classes the package before ".layers." is taken as the plugin name.
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
			if(solutionPluginDefinition != null && 
					ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(solutionPluginDefinition.getSolutionName())){
				//拓展方案存在的情况下，否则不存在插件模块的定制开发
				String packageType = classFullName.substring(layerNameEndIndex + 1, classFullName.indexOf(".", layerNameEndIndex + 1));
				if("datatypes".equals(packageType) 
						|| "tables".equals(packageType) 
						|| "forms".equals(packageType)
						|| "classes".equals(packageType)){
					EntityType entityType = null;	
					String entityName = null;
					if("datatypes".equals(packageType)){
						entityType = EntityType.DataType;
						// The offset skips the last dot and the "DataType_" prefix of the simple
						// class name, so "DataType_Amount" yields entity "Amount".
						entityName = pluginName + "." + classFullName.substring(classFullName.lastIndexOf(".") + "DataType_".length()+1);
					} else if("tables".equals(packageType)){
						entityType = EntityType.Table;
						// Classes under tables.base carry a "Base_" prefix, which is dropped the
						// same way.
						if(classFullName.substring(layerNameEndIndex).startsWith(".tables.base.")){
							entityName = pluginName + "." + classFullName.substring(classFullName.lastIndexOf(".") + "Base_".length()+1);
						} else{
							entityName = pluginName + "." + classFullName.substring(classFullName.lastIndexOf(".") + 1);
						}
					} else if("forms".equals(packageType)){
						entityType = EntityType.Form;
						// suffix starts after the layer segment, e.g. "forms.Order.Form_Order";
						// index 6 skips "forms." and the entity name is the next package, "Order".
						entityName = pluginName + "." + suffix.substring(6, suffix.indexOf(".", 6));
					} else if("classes".equals(packageType)){
						entityType = EntityType.Class;
						if(classFullName.substring(layerNameEndIndex).startsWith(".classes.base.")){
							entityName = pluginName + "." + classFullName.substring(classFullName.lastIndexOf(".") + "Base".length()+1);
						} else{
							entityName = pluginName + "." + classFullName.substring(classFullName.lastIndexOf(".") + 1);
						}
					}
					
					if(entityType != null && StringUtils.isNotBlank(entityName)){
						GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
						if(entity != null 
								&& LayerConstants.SOLUTION_PLUGIN_LAYER.equals(entity.getCreatedLayer()) 
								&& LayerConstants.SOLUTION_EXTENSION_LAYER.equals(entity.getModifiedLayer())){
							// Keeps everything after the layer segment, swaps the plugin package
							// for the solution package and leaves the layer as %s.
							return solutionPluginDefinition.getSolutionName() + ".layers.%s" + classFullName.substring(layerNameEndIndex);
						}
					}
				}
			}
			
		} 

		// Default pattern: the original name with only the layer segment replaced by %s.
		return classFullName.substring(0, layerNameStartIndex) + "%s"
				+ classFullName.substring(layerNameEndIndex);
	}

	/**
	 * Walks from the current layer downward via getLowerLayer, formats the pattern with each
	 * layer's lower-cased name and returns the first class that loads. The walk ends at the
	 * NO_MORE_LAYER sentinel, or when getLayer returns null, and then an ERPException wrapping a
	 * ClassNotFoundException is thrown. E.g. with current layer "ent" and lower layer "iny",
	 * "dravedor.erp.layers.%s.tables.Order" tries ...ent.tables.Order and then
	 * ...iny.tables.Order.
	 */
	private static Class<?> loadLayerClass(String classFullNamePattern) {
		LayerDefination currentLayer = ObjectContainer
				.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while (currentLayer != null) {
			String classFullName = String.format(classFullNamePattern,
					currentLayer.getLayerName().toLowerCase());
			try {
				// 表记录类需经DravedorRecordEnhancer增强后返回
				Class clazz = ClassUtils.loadClass(classFullName);
				// Record classes are swapped for their enhanced form before returning, so callers
				// and the cache only see the enhanced class.
				if (DravedorRecord.class.isAssignableFrom(clazz)) {
					clazz = DravedorRecordEnhancer.loadEnhanceClass(clazz);
				}
				return clazz;
			} catch (ClassNotFoundException e) {
				String lowerLayerName = currentLayer.getLowerLayer();
				if (lowerLayerName.equals(LayerConstants.NO_MORE_LAYER)) {
					break;
				}
				currentLayer = ObjectContainer.getInstance(
						LayerDefinationManager.class).getLayer(lowerLayerName);
			}
		}
		throw new ERPException(ERPExceptionType.WARN, String.format(
				"在所有层中均未加载到指定的类：%s", classFullNamePattern), new ClassNotFoundException(
				classFullNamePattern));
	}

	@Override
	public synchronized void resetAll() {
		// Swapping in a new map drops every cached class, so the next lookups walk the layers
		// again.
		layerClassCache = new HashMap<String, Class<?>>();

	}
	
	/**
	 * Follows the same path as the name-based lookup but starts from an entity id: the type comes
	 * from the id, and the simple name starts as the node's own name.
	 */
	@Override
	public synchronized Class<?> getLayerClassById(String entityId) {
		//首先根据entityId确定实体类型
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		String solutionBasePackage = null;
		GOT_Entity entityNode = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		String entitySimpleName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).getName();
		boolean isSolutionEntity = ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(entityId);
		// For solution entities the base package is derived from the id, and the node name is
		// replaced below by the simplified name LayeredGOTEntityManager derives from type and id.
		if(isSolutionEntity){
			if( LayerConstants.SOLUTION_PLUGIN_LAYER.equals(entityNode.getCreatedLayer()) 
					&& LayerConstants.SOLUTION_EXTENSION_LAYER.equals(entityNode.getModifiedLayer())){
				String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = 
						ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				solutionBasePackage = solutionPluginDefinition.getSolutionName();
			} else{
				solutionBasePackage = entityId.substring(0, entityId.lastIndexOf("."));
			}
			//处理实体名称，其中针对自定义开发的节点，必须需要获取其简化的节点名称（原节点名称）
			entitySimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(entityType, entityId);
		}

		String classFullNamePattern = buildClassFullName(LayerClassType.valueOf(entityType.toString()), entitySimpleName, isSolutionEntity, solutionBasePackage);
		if (!layerClassCache.containsKey(classFullNamePattern)) {
			Class layerClass = loadLayerClass(classFullNamePattern);
			layerClassCache.put(classFullNamePattern, layerClass);
		}
		return layerClassCache.get(classFullNamePattern);
	}	
	
	/**
	 * Formats a concrete name for the current layer, then passes it to toLayerPattern, so the
	 * layer becomes %s again and plg classes may be redirected to their solution. E.g. a Form
	 * "Order" in solution "s.p" with current layer "app" gives
	 * "s.p.layers.app.forms.Order.Form_Order", then "s.p.layers.%s.forms.Order.Form_Order". Types
	 * other than Class, DataType, Table, Form and Report throw ERPException.
	 */
	private static String buildClassFullName(LayerClassType classType, String entitySimpleName, boolean isSolutionEntity, String solution) {
		String classFullName = null;
		String currentLayer = ObjectContainer
				.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		if(isSolutionEntity){
			switch (classType) {
			case Class:
				classFullName = String.format("%s.layers.%s.classes.%s", solution,
						currentLayer, entitySimpleName);
				break;
			case DataType:
				classFullName = String.format("%s.layers.%s.datatypes.DataType_%s", solution,
						currentLayer, entitySimpleName);
				break;
			case Table:
				classFullName = String.format("%s.layers.%s.tables.%s", solution,
						currentLayer, entitySimpleName);
				break;
			case Form:
				classFullName = String.format("%s.layers.%s.forms.%s"+".Form_%s", solution, currentLayer, entitySimpleName,entitySimpleName);
				break;
			case Report:
					classFullName = String.format("%s.layers.%s.reports.%s"+".Report_%s", solution, currentLayer, entitySimpleName,entitySimpleName);
					break;
			default:
				throw new ERPException(ERPExceptionType.WARN,
						String.format("目前暂不支持%s类型的层类调用！", classType));
			}
		}else{
			// Entities outside solutions use the fixed dravedor.erp.layers root.
			switch (classType) {
			case Class:
				classFullName = String.format("dravedor.erp.layers.%s.classes.%s",
						currentLayer, entitySimpleName);
				break;
			case DataType:
				classFullName = String.format("dravedor.erp.layers.%s.datatypes.DataType_%s",
						currentLayer, entitySimpleName);
				break;
			case Table:
				classFullName = String.format("dravedor.erp.layers.%s.tables.%s",
						currentLayer, entitySimpleName);
				break;
			case Form:
				classFullName = String.format("dravedor.erp.layers.%s.forms.%s"+".Form_%s", currentLayer, entitySimpleName,entitySimpleName);
				break;
			case Report:
				classFullName = String.format("dravedor.erp.layers.%s.reports.%s"+".Report_%s", currentLayer, entitySimpleName,entitySimpleName);
				break;
			default:
				throw new ERPException(ERPExceptionType.WARN,
						String.format("目前暂不支持%s类型的层类调用！", classType));
			}
		}
		return toLayerPattern(classFullName);
	}

}
