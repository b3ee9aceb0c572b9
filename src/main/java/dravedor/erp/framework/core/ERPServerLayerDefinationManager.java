/*
 * Resolves the server's layers by scanning the layer locator's root directory and replacing the
 * layers list, wrapping any I/O failure in an ERPException. The method is synchronized, so
 * concurrent calls do not overlap.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;

class ERPServerLayerDefinationManager extends LayerDefinationManagerImpl {

	@Override
	public synchronized void resolveLayers() {
		// 从层根目录解析所有层
		try {
			LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);

			layers = layerResolver.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("解析层时出现错误！", e);
		}
	}
}
