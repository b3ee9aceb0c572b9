/*
 * Holds the names, levels and file and package conventions shared by the layer machinery. The
 * locators read the plg, ext and NO_MORE_LAYER values to decide package redirection and where a
 * layer walk ends.
 */
package dravedor.erp.framework.core;

public final class LayerConstants {
	public static final String SYSTEM_LAYER = "sys";
	public static final String OBJECT_LAYER = "obj";
	public static final String INY_LAYER = "iny";
	public static final String ENT_LAYER = "ent";
	public static final String SOLUTION_LAYER = "app";
	public static final String SOLUTION_PLUGIN_LAYER = "plg";
	public static final String SOLUTION_EXTENSION_LAYER = "ext";

	/**
	 * Levels rise from sys at 0 to ext at 6, in the same order as the names above; MAX_LAYER_LEVEL
	 * allows levels up to 9.
	 */
	public static final int SYSTEM_LAYER_LEVEL = 0;
	public static final int OBJECT_LAYER_LEVEL = 1;
	public static final int INY_LAYER_LEVEL = 2;
	public static final int ENT_LAYER_LEVEL = 3;
	public static final int SOLUTION_LAYER_LEVEL = 4;
	public static final int SOLUTION_PLUGIN_LAYER_LEVEL = 5;
	public static final int SOLUTION_EXTENSION_LAYER_LEVEL = 6;
	public static final int MAX_LAYER_LEVEL = 9;


	// 层名称由三个小写字母组成
	public static final String LAYER_NAME_REGEX = "^[a-z]{3}$";

	// 层文件夹中模型文件所在的文件夹名称
	public static final String LAYER_MODEL_DIR_NAME = "model";
	// 层文件夹中可执行文件所在的文件夹名称
	public static final String LAYER_BINARY_DIR_NAME = "binary";

	/**
	 * Sentinel lower-layer name: the locators stop walking down when getLowerLayer returns it.
	 */
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	public static final String GOT_PACKAGE_SUFFIX = ".got";
	public static final String LAYER_PACKAGE_SUFFIX = ".lyr";
	public static final String LAYER_CONFIG_FILE = "Layer.xml";
	public static final String LAYER_JAVA_FILE = "Layer.java";

	/**
	 * %s takes a layer name, giving that layer's core Layer class.
	 */
	public static final String LAYER_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.core.Layer";
	public static final String Layer_DEBUGGER_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.core.SysDebugHelper";

	public static final String DRAVEDOR_STANDARD_LAYER_JAVA_PACKAGE_PREFIX = "dravedor.erp.layers.";

	public static final String LAYER_DEFAULT_VERSION = "1.0";
	public static final String LAYER_DEFAULT_NAMESPACE = "";
}
