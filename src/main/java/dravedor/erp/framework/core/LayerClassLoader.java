/*
 * URLClassLoader for one layer, named layer-<layerName>, that searches the layer's binary
 * directory and the jar files directly inside it; toURLs is also used by LayerAppClassLoader.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 层类装载器：装载层binary目录(class文件目录及其中的jar包)，父装载器为下级层的类装载器，最低层的父装载器为Web应用的类装载器
 */
public class LayerClassLoader extends java.net.URLClassLoader {

	static {
		registerAsParallelCapable();
	}

	public LayerClassLoader(LayerDefination layer, ClassLoader parent) {
		super("layer-" + layer.getLayerName(), toURLs(layer.getBinaryDir()), parent);
	}

	/** 目录本身及目录中的jar包 */
	static URL[] toURLs(File... binaryDirs) {
		List<URL> urls = new ArrayList<URL>();
		try {
			for (File dir : binaryDirs) {
				// Missing directories and plain files are skipped, so a layer without a binary
				// directory gets an empty URL list and loads everything through its parent.
				if (!dir.isDirectory()) {
					continue;
				}
				urls.add(dir.toURI().toURL());
				// Only jars at the top level of the directory are added, and they keep the order
				// listFiles returns.
				File[] jars = dir.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			throw new ERPException("层可执行文件目录路径错误", e);
		}
		return urls.toArray(new URL[0]);
	}
}
