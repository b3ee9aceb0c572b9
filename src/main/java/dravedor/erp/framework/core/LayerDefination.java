/*
 * Holds the fixed name, level and directory of one layer, plus the names of its neighbours in the
 * chain, which only same-package code sets. The model and binary directories are derived anew from
 * the layer directory on each call.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定义：层名、级别、层目录及上下级层
 */
public class LayerDefination {

	private final String layerName;

	private final int level;

	private final String layerDir;

	/**
	 * Stays NO_MORE_LAYER for the lowest layer; LayerResolver sets it only for layers that have
	 * one below them.
	 */
	private String lowerLayer = LayerConstants.NO_MORE_LAYER;

	/**
	 * Stays NO_MORE_LAYER for the highest layer, the one getCurrentLayer returns.
	 */
	private String upperLayer = LayerConstants.NO_MORE_LAYER;

	public LayerDefination(String layerName, int level, String layerDir) {
		this.layerName = layerName;
		this.level = level;
		this.layerDir = layerDir;
	}

	public String getLayerName() {
		return layerName;
	}

	public int getLevel() {
		return level;
	}

	/** 层目录(Project/Layers/<层名>)的绝对路径 */
	public String getLayerDir() {
		return layerDir;
	}

	/** 层模型文件目录 */
	public File getModelDir() {
		return new File(layerDir, LayerConstants.LAYER_MODEL_DIR_NAME);
	}

	/** 层可执行文件目录(class文件及jar包) */
	public File getBinaryDir() {
		return new File(layerDir, LayerConstants.LAYER_BINARY_DIR_NAME);
	}

	/** 下级层名，最低层为LayerConstants.NO_MORE_LAYER */
	public String getLowerLayer() {
		return lowerLayer;
	}

	void setLowerLayer(String lowerLayer) {
		this.lowerLayer = lowerLayer;
	}

	/** 上级层名，最高层为LayerConstants.NO_MORE_LAYER */
	public String getUpperLayer() {
		return upperLayer;
	}

	void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	/**
	 * Returns only the layer name, so a layer that is logged or formatted shows its name.
	 */
	@Override
	public String toString() {
		return layerName;
	}
}
