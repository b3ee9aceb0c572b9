/*
 * Abstract base for an application layer: its name, upper layer, lower layer and directory all
 * come from a LayerDefination injected through the package-private setter. Subclasses supply
 * registerObjects, initialize and destroy.
 */
package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 层级抽象类
 */
public abstract class Layer {

	/** 层级定义 */
	private LayerDefination layerDefinition;

	/**
	 * 获取层级名
	 * 
	 * @return
	 */
	public String getLayerName() {
		// setLayerDefinition must have been called first, because the definition is used here
		// without a null check.
		return layerDefinition.getLayerName();
	}

	/**
	 * 获取下级层名
	 * 
	 * @return
	 */
	String getLowerLayer() {
		return layerDefinition.getLowerLayer();
	}

	/**
	 * 获取上级层名
	 * 
	 * @return
	 */
	String getUpperLayer() {
		return layerDefinition.getUpperLayer();
	}

	/**
	 * 获取层级目录名称
	 * 
	 * @return
	 */
	String getLayerDir() {
		return layerDefinition.getLayerDir();
	}

	void setLayerDefinition(LayerDefination layerDefination) {
		this.layerDefinition = layerDefination;
	}

	/**
	 * 注册扩展点对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化
	 */
	public abstract void initialize();

	/**
	 * 程序服务关闭销毁
	 */
	public abstract void destroy();

	/**
	 * 客户端首次加载完成，需要额外处理逻辑，在此方法分组实现
	 */
	public CommandResult onClientAfterLoading() {
		// By default there is no extra work after the client loads, so null is returned.
		return null;
	}
}
