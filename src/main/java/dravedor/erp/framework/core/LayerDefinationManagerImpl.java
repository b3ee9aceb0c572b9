/*
 * Base for layer managers: subclasses fill layers in ascending level order, and the lookups here
 * read that list under this object's lock.
 */
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 层定义管理的基础实现，子类在resolveLayers中给出层链(layers，按级别从低到高)
 */
public abstract class LayerDefinationManagerImpl implements LayerDefinationManager {

	protected List<LayerDefination> layers = new ArrayList<LayerDefination>();

	@Override
	public synchronized List<LayerDefination> getLayers() {
		return Collections.unmodifiableList(layers);
	}

	@Override
	public synchronized LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : layers) {
			// Name matching ignores case, and the first match in list order wins.
			if (layer.getLayerName().equalsIgnoreCase(layerName)) {
				return layer;
			}
		}
		return null;
	}

	@Override
	public synchronized LayerDefination getCurrentLayer() {
		// The last entry is the highest level; the result is null when no layers are resolved.
		return layers.isEmpty() ? null : layers.get(layers.size() - 1);
	}
}
