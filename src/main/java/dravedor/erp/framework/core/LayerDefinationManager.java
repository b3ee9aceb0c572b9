package dravedor.erp.framework.core;

import java.util.List;

/**
 * 层定义管理：解析层目录，按级别从低到高组成层链
 */
public interface LayerDefinationManager {

	/** 解析所有层 */
	void resolveLayers();

	/** 所有层，按级别从低到高 */
	List<LayerDefination> getLayers();

	/** 按层名取得层定义，不存在时返回null */
	LayerDefination getLayer(String layerName);

	/** 当前层，即级别最高的层；没有层时返回null */
	LayerDefination getCurrentLayer();
}
