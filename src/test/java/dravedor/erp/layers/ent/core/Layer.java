/*
 * Logs each ent-layer lifecycle call to LayersTrace, prefixed with the layer name, so tests can
 * check the order of the calls.
 */
package dravedor.erp.layers.ent.core;

import dravedor.erp.framework.core.LayersTrace;

/** ent层的Layer类(测试样例) */
public class Layer extends dravedor.erp.framework.core.Layer {

	@Override
	public void registerObjects() {
		LayersTrace.add(getLayerName() + ".registerObjects");
	}

	@Override
	public void initialize() {
		LayersTrace.add(getLayerName() + ".initialize");
	}

	@Override
	public void destroy() {
		LayersTrace.add(getLayerName() + ".destroy");
	}
}
