/*
 * Opens every data area named in the dataarea-configuration section and closes them again at
 * shutdown. For each area it opens the pool, builds the session factory and registers both with
 * DataAreaObjectContainer. It fires the lifecycle events through DataAreaListenerManager.
 * Synchronized methods keep opening, closing and lookups from interleaving.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据区管理：按Config.xml的dataarea-configuration打开各数据区，停止时关闭
 */
public class DataAreaManager {

	private static Logger log = Logger.getLogger(DataAreaManager.class);

	public static final String SECTION = "dataarea-configuration";
	public static final String NAMES = "dravedor.framework.dataarea.names";
	public static final String DEFAULT = "dravedor.framework.dataarea.default";

	private final Map<String, DataArea> dataAreas = new LinkedHashMap<String, DataArea>();
	private String defaultDataArea;

	public synchronized void initDataAreas() {
		// Registered before any area exists, so each area added below can lazily create its own
		// DAO.
		DataAreaObjectContainer.registerMultiDataAreaObjects(DAO.class, DAOImpl.class);
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection(SECTION);
		List<String> names = new ArrayList<String>();
		// A missing section or property yields an empty string; for example, the value main, ,test
		// gives the names main and test.
		for (String name : StringUtils.defaultString(section == null ? null : section.getProperty(NAMES)).split(",")) {
			if (StringUtils.isNotBlank(name)) {
				names.add(name.trim());
			}
		}
		// Past this check the section cannot be null, because a null section always yields no
		// names.
		if (names.isEmpty()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml中没有配置数据区(%s/%s)", SECTION, NAMES));
		}
		// When the default property is blank, the first listed name becomes the default.
		String defaultName = StringUtils.defaultIfBlank(section.getProperty(DEFAULT), names.get(0)).trim();
		if (!names.contains(defaultName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("默认数据区%s不存在", defaultName));
		}
		defaultDataArea = defaultName;
		DataAreaListenerManager listenerManager = ObjectContainer.getInstance(DataAreaListenerManager.class);
		for (String name : names) {
			String jdbcUrl = section.getProperty(name + ".jdbc_url");
			if (StringUtils.isBlank(jdbcUrl)) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("数据区%s未配置%s.jdbc_url", name, name));
			}
			DataArea dataArea = new DataArea(name, jdbcUrl, section.getProperty(name + ".user"),
					section.getProperty(name + ".password"), section.getProperty(name + ".driver_class"));
			// Created fires after the pool opens but before the session factory is built. A
			// runtime failure in any step closes this area and aborts startup, while areas from
			// earlier iterations stay registered.
			try {
				dataArea.openPool();
				listenerManager.fireDataAreaCreated(name);
				dataArea.buildSessionFactory();
			} catch (RuntimeException e) {
				dataArea.close();
				throw e;
			}
			dataAreas.put(name, dataArea);
			DataAreaObjectContainer.addDataArea(name);
			DataAreaObjectContainer.registerInstance(name, DravedorHibernateSessionFactory.class, dataArea.getSessionFactory());
			// Initialized and activated fire only once the area and its session factory can be
			// reached through DataAreaObjectContainer.
			listenerManager.fireDataAreaInitialized(name);
			listenerManager.fireDataAreaActivated(name);
			log.info(String.format("数据区%s已启用", name));
		}
	}

	public synchronized void destroyDataAreas() {
		DataAreaListenerManager listenerManager = ObjectContainer.getInstance(DataAreaListenerManager.class);
		for (DataArea dataArea : dataAreas.values()) {
			// Disabled fires while the area is still registered, so listeners can still resolve
			// its objects. A failed close is only logged, so later areas still close.
			listenerManager.fireDataAreaDisabled(dataArea.getName());
			DataAreaObjectContainer.removeDataArea(dataArea.getName());
			try {
				dataArea.close();
			} catch (Exception e) {
				log.warn(String.format("数据区%s关闭错误", dataArea.getName()), e);
			}
		}
		dataAreas.clear();
	}

	public synchronized Collection<DataArea> getDataAreas() {
		// Returns a snapshot, so later opening or closing does not change a collection already
		// handed out.
		return Collections.unmodifiableCollection(new ArrayList<DataArea>(dataAreas.values()));
	}

	public synchronized DataArea getDataArea(String name) {
		return dataAreas.get(name);
	}

	/**
	 * Not synchronized; null until initDataAreas sets it, and destroyDataAreas does not clear it.
	 */
	public String getDefaultDataArea() {
		return defaultDataArea;
	}
}
