package dravedor.erp.framework.core;

/**
 * 层类定位：从最高层向下查找实体对应的Java类，表记录类返回经DravedorRecordEnhancer增强的类
 */
public interface LayerClassLocator {

	/** 按类型及实体名取得层类 */
	Class<?> getLayerClass(LayerClassType classType, String entityName);

	/** 按任一层的类全名(包名含".layers.&lt;层名&gt;.")取得最高层的层类 */
	Class<?> getLayerClass(String classFullName);

	/** 按实体编号取得层类 */
	Class<?> getLayerClassById(String entityId);

	/** 清除层类缓存 */
	void resetAll();
}
