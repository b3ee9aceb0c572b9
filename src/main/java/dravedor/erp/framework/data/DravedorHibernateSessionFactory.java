/*
 * Builds one Hibernate SessionFactory per data area from the GOT table model and maps entity
 * classes back to their entity names. The constructor passes the area's pool to
 * DataAreaConnectionProvider through a static map keyed by area name. Hibernate reads that map
 * while configuring the provider inside buildSessionFactory, and the entry is removed once
 * building ends. Sessions opened later keep using the provider configured at that point.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;

/**
 * 数据区的Hibernate SessionFactory：由非临时GOT表生成映射，启动时创建或更新数据库表
 */
public class DravedorHibernateSessionFactory {

	private static Logger log = Logger.getLogger(DravedorHibernateSessionFactory.class);

	private static final String DATA_AREA_PROPERTY = "dravedor.dataarea";

	/** 建立中的数据区名称->连接池，供DataAreaConnectionProvider取用 */
	private static final Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	private final String dataAreaName;
	private final SessionFactory sessionFactory;
	/** 映射的实体类->实体名 */
	private final Map<Class<?>, String> entityNames = new HashMap<Class<?>, String>();

	DravedorHibernateSessionFactory(DataArea dataArea) {
		this.dataAreaName = dataArea.getName();
		dataSources.put(dataAreaName, dataArea.getDataSource());
		Configuration configuration = new Configuration();
		configuration.setProperty(Environment.DIALECT, "org.hibernate.dialect.MySQL5InnoDBDialect");
		configuration.setProperty(Environment.CONNECTION_PROVIDER, DataAreaConnectionProvider.class.getName());
		// Carries the area name to DataAreaConnectionProvider.configure, which uses it to find the
		// pool in dataSources.
		configuration.setProperty(DATA_AREA_PROPERTY, dataAreaName);
		configuration.setProperty(Environment.HBM2DDL_AUTO, "update");
		configuration.setProperty(Environment.USE_SECOND_LEVEL_CACHE, "false");
		configuration.setProperty(Environment.USE_QUERY_CACHE, "false");
		// 无状态会话不做JDBC批处理：事务外的新增、更新、删除立即执行(MySQL方言默认批量15)
		configuration.setProperty(Environment.STATEMENT_BATCH_SIZE, "0");
		// 会话关闭时才归还连接：事务外的查询不关闭会话保留的新增语句
		configuration.setProperty(Environment.RELEASE_CONNECTIONS, "on_close");

		// Handed to MappingUtils.buildMapping for each table; the loader below resolves class
		// names only from this map.
		final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// 映射中的类由层类装载器加载，建立映射时按类名找到它们
		Thread.currentThread().setContextClassLoader(new ClassLoader(previous) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				// Reached only after the parent loader fails to find the name, since ClassLoader
				// delegates to its parent first.
				Class<?> clazz = classes.get(name);
				if (clazz == null) {
					throw new ClassNotFoundException(name);
				}
				return clazz;
			}
		});
		try {
			for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
				// Temporary tables get no mapping, so they have no entity name in this area.
				if (table.isTemporary()) {
					continue;
				}
				Class<?> entityClass;
				try {
					// A table whose layer class cannot be found is logged and skipped, so one
					// missing class does not stop the area from starting.
					entityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(table.getId());
				} catch (ERPException e) {
					log.warn(String.format("表%s的实体类不存在，未建立映射", table.getName()), e);
					continue;
				}
				configuration.addInputStream(new ByteArrayInputStream(
						MappingUtils.buildMapping(table, entityClass, classes).getBytes(StandardCharsets.UTF_8)));
				entityNames.put(entityClass, MappingUtils.getMappingEntityName(table.getName()));
			}
			// Hibernate configures DataAreaConnectionProvider during this call, while the pool is
			// still in dataSources.
			sessionFactory = configuration.buildSessionFactory();
		} catch (HibernateException e) {
			// Only HibernateException is wrapped; other runtime exceptions propagate unchanged,
			// and the finally block runs either way.
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区%s建立Hibernate映射错误", dataAreaName), e);
		} finally {
			// 连接池只在建立SessionFactory时交给DataAreaConnectionProvider
			dataSources.remove(dataAreaName);
			// Restores the caller's loader even when building fails.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	public Session openSession() {
		return sessionFactory.openSession();
	}

	public StatelessSession openStatelessSession() {
		return sessionFactory.openStatelessSession();
	}

	/** 记录类(或其子类、父类)映射的实体名 */
	public String getEntityName(Class<?> recordClass) {
		// First walks from the class up through its superclasses, so a subclass of a mapped class
		// resolves to its nearest mapped ancestor. For example, with B mapped and C extends B, C
		// resolves to B's name.
		for (Class<?> clazz = recordClass; clazz != null; clazz = clazz.getSuperclass()) {
			String entityName = entityNames.get(clazz);
			if (entityName != null) {
				return entityName;
			}
		}
		// Only when no ancestor is mapped does it take a mapped subtype, and with several subtypes
		// the HashMap order decides. For example, with B mapped and B extends A, A resolves to B's
		// name.
		for (Map.Entry<Class<?>, String> entry : entityNames.entrySet()) {
			if (recordClass.isAssignableFrom(entry.getKey())) {
				return entry.getValue();
			}
		}
		throw new ERPException(ERPExceptionType.WARN, String.format("数据区%s中没有%s的映射", dataAreaName, recordClass.getName()));
	}

	void close() {
		sessionFactory.close();
	}

	/**
	 * 从数据区的Druid连接池取得连接
	 */
	public static class DataAreaConnectionProvider implements ConnectionProvider {
		private DataSource dataSource;

		@Override
		public void configure(Properties props) throws HibernateException {
			// Fails when no pool is registered under the name, as happens for any call outside the
			// constructor's build; the constructor then wraps this HibernateException in an
			// ERPException.
			dataSource = dataSources.get(props.getProperty(DATA_AREA_PROPERTY));
			if (dataSource == null) {
				throw new HibernateException(String.format("数据区%s的连接池不存在", props.getProperty(DATA_AREA_PROPERTY)));
			}
		}

		@Override
		public Connection getConnection() throws SQLException {
			return dataSource.getConnection();
		}

		@Override
		public void closeConnection(Connection conn) throws SQLException {
			// Closing a pooled connection hands it back to the pool rather than closing the
			// physical connection.
			conn.close();
		}

		@Override
		public void close() throws HibernateException {
			// 连接池由数据区关闭
		}

		@Override
		public boolean supportsAggressiveRelease() {
			// False matches the on_close release mode set in the constructor, so connections are
			// held until the session closes.
			return false;
		}
	}
}
