/*
 * Class loader for one solution or plugin that takes ownership of classes in its own package. A
 * class whose name starts with name + ".layers." is defined by this loader. It is taken first from
 * the loader's binary directories and otherwise from bytes read through the parent's resources, so
 * the class belongs to this loader and not to a shared one. Other classes follow normal
 * parent-first delegation.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 应用(解决方案)或应用插件的类装载器。<br/>
 * 包名以"&lt;应用或插件名&gt;.layers."开头的类由本装载器定义：先在自身binary目录中查找，
 * 不存在时读取父装载器(最终为Web应用类路径)中的类文件并由本装载器定义，使其归属于该应用，可随应用卸载；
 * 其它类委托父装载器。应用的父装载器为当前层的类装载器，插件的父装载器为其所属应用的类装载器。
 */
public class LayerAppClassLoader extends java.net.URLClassLoader {

	static {
		// Marks the loader as parallel capable, so getClassLoadingLock hands out a lock per class
		// name instead of the loader itself.
		registerAsParallelCapable();
	}

	private final String solutionName;

	private final String packagePrefix;

	/**
	 * @param name 应用名或插件名(即其Java包名前缀)
	 * @param solutionName 所属应用名
	 * @param parent 父装载器
	 * @param binaryDirs 可执行文件目录
	 */
	public LayerAppClassLoader(String name, String solutionName, ClassLoader parent, File... binaryDirs) {
		super(name, LayerClassLoader.toURLs(binaryDirs), parent);
		this.solutionName = solutionName;
		this.packagePrefix = name + ".layers.";
	}

	/** 所属应用名，插件装载器返回其所属应用 */
	public String getSolutionName() {
		return solutionName;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith(packagePrefix)) {
			return super.loadClass(name, resolve);
		}
		// The per-name lock plus the findLoadedClass check stop two threads from defining the same
		// class twice, which defineClass would reject.
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					c = defineFromParent(name);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	private Class<?> defineFromParent(String name) throws ClassNotFoundException {
		// Only the bytes come from the parent; defining them here makes this loader the defining
		// loader even when the parent could load the class as well.
		URL url = getParent().getResource(name.replace('.', '/') + ".class");
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		try (InputStream in = url.openStream()) {
			byte[] bytes = in.readAllBytes();
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
