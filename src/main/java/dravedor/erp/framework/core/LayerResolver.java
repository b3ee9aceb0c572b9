/*
 * Turns a layers root directory into an ordered chain of LayerDefination objects. Each
 * subdirectory holding the layer config file is read by readLayer. readLayer checks the name
 * against the directory name and takes the level from the file or from the standard level table.
 * resolveLayers then rejects duplicate levels, sorts the layers by level and links each one to its
 * neighbours.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 解析层根目录：每个含Layer.xml的子目录为一层，Layer.xml形如&lt;layer name="sys" level="0"/&gt;，
 * name缺省为目录名，level缺省取LayerConstants中标准层的级别；按级别从低到高连成层链
 */
public class LayerResolver {

	public List<LayerDefination> resolveLayers(String layersRoot) throws IOException {
		File root = new File(layersRoot);
		if (!root.isDirectory()) {
			throw new IOException(String.format("层根目录%s不存在", layersRoot));
		}
		List<LayerDefination> layers = new ArrayList<LayerDefination>();
		// Directories without the config file are ignored rather than rejected; listFiles order is
		// unspecified, so the order is fixed only by the later sort.
		File[] dirs = root.listFiles(file -> file.isDirectory() && new File(file, LayerConstants.LAYER_CONFIG_FILE).isFile());
		for (File dir : dirs) {
			LayerDefination layer = readLayer(dir);
			// Each new layer is compared with every layer read before it, so two layers sharing a
			// level fail with an ERPException that names both.
			for (LayerDefination other : layers) {
				if (other.getLevel() == layer.getLevel()) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("层%s与层%s的级别%s重复", other.getLayerName(),
							layer.getLayerName(), layer.getLevel()));
				}
			}
			layers.add(layer);
		}
		// A root that exists but holds no layer directory raises an IOException instead of
		// returning an empty list.
		if (layers.isEmpty()) {
			throw new IOException(String.format("层根目录%s中不存在层", layersRoot));
		}
		layers.sort(Comparator.comparingInt(LayerDefination::getLevel));
		// Example with aaa at level 0, bbb at 2 and ccc at 5: aaa gets upper bbb, bbb gets lower
		// aaa and upper ccc, ccc gets lower bbb, and the two ends keep NO_MORE_LAYER.
		for (int i = 0; i < layers.size(); i++) {
			if (i > 0) {
				layers.get(i).setLowerLayer(layers.get(i - 1).getLayerName());
			}
			if (i < layers.size() - 1) {
				layers.get(i).setUpperLayer(layers.get(i + 1).getLayerName());
			}
		}
		return layers;
	}

	private static LayerDefination readLayer(File dir) throws IOException {
		Element root;
		try {
			Document document = new SAXReader().read(new File(dir, LayerConstants.LAYER_CONFIG_FILE));
			root = document.getRootElement();
		} catch (DocumentException e) {
			throw new IOException(String.format("层配置文件%s解析错误", dir.getAbsolutePath()), e);
		}
		// A blank or missing name attribute falls back to the directory name; either way the name
		// must equal the directory name and match LAYER_NAME_REGEX.
		String name = StringUtils.defaultIfBlank(root.attributeValue("name"), dir.getName());
		if (!name.matches(LayerConstants.LAYER_NAME_REGEX) || !name.equals(dir.getName())) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层名%s无效：须为三个小写字母且与层目录名%s一致", name, dir.getName()));
		}
		String level = root.attributeValue("level");
		// An explicit level is trimmed and parsed; non-numeric text throws NumberFormatException,
		// which is not caught here.
		int layerLevel = StringUtils.isNotBlank(level) ? Integer.parseInt(level.trim()) : standardLevel(name);
		// A non-standard name without a level gets -1 from standardLevel and fails this check, as
		// does any level above MAX_LAYER_LEVEL.
		if (layerLevel < 0 || layerLevel > LayerConstants.MAX_LAYER_LEVEL) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层%s的级别无效，非标准层须在Layer.xml中给出0至%s的level",
					name, LayerConstants.MAX_LAYER_LEVEL));
		}
		return new LayerDefination(name, layerLevel, dir.getAbsolutePath());
	}

	private static int standardLevel(String name) {
		// Maps each standard layer name constant to its fixed level; any other name returns -1,
		// meaning there is no default.
		switch (name) {
		case LayerConstants.SYSTEM_LAYER:
			return LayerConstants.SYSTEM_LAYER_LEVEL;
		case LayerConstants.OBJECT_LAYER:
			return LayerConstants.OBJECT_LAYER_LEVEL;
		case LayerConstants.INY_LAYER:
			return LayerConstants.INY_LAYER_LEVEL;
		case LayerConstants.ENT_LAYER:
			return LayerConstants.ENT_LAYER_LEVEL;
		case LayerConstants.SOLUTION_LAYER:
			return LayerConstants.SOLUTION_LAYER_LEVEL;
		case LayerConstants.SOLUTION_PLUGIN_LAYER:
			return LayerConstants.SOLUTION_PLUGIN_LAYER_LEVEL;
		case LayerConstants.SOLUTION_EXTENSION_LAYER:
			return LayerConstants.SOLUTION_EXTENSION_LAYER_LEVEL;
		default:
			return -1;
		}
	}
}
