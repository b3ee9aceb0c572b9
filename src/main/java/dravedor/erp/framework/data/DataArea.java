/*
 * Holds one named database as a Druid connection pool, configured in the constructor, together
 * with a DravedorHibernateSessionFactory. The factory is built from this object by
 * buildSessionFactory and is null before that and after close. close releases the factory first
 * and the pool after it.
 */
package dravedor.erp.framework.data;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.exception.ERPException;

import java.util.Properties;

/**
 * 数据区：一个数据库，对应一个Druid连接池和一个Hibernate SessionFactory
 */
public class DataArea {

	private final String name;
	private final DruidDataSource dataSource;
	private DravedorHibernateSessionFactory sessionFactory;

	DataArea(String name, String jdbcUrl, String user, String password, String driverClass) {
		this.name = name;
		dataSource = new DruidDataSource();
		dataSource.setName("DataArea-" + name);
		dataSource.setUrl(jdbcUrl);
		dataSource.setUsername(user);
		dataSource.setPassword(password == null ? "" : password);
		// When no driver class is given, Druid derives it from the JDBC URL.
		if (driverClass != null && !driverClass.isEmpty()) {
			dataSource.setDriverClassName(driverClass);
		}
		// 元数据查询限定在连接的当前库(hbm2ddl update)
		Properties connectProperties = new Properties();
		connectProperties.setProperty("nullCatalogMeansCurrent", "true");
		dataSource.setConnectProperties(connectProperties);
		// Pooled connections are checked with 'select 1', and at most 50 are active at a time.
		dataSource.setValidationQuery("select 1");
		dataSource.setMaxActive(50);
	}

	public String getName() {
		return name;
	}

	public DruidDataSource getDataSource() {
		return dataSource;
	}

	public DravedorHibernateSessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/** 打开连接池 */
	void openPool() {
		try {
			dataSource.init();
		} catch (Exception e) {
			throw new ERPException(String.format("数据区%s连接池初始化错误", name), e);
		}
	}

	/** 建立SessionFactory，同时创建或更新数据库表 */
	void buildSessionFactory() {
		sessionFactory = new DravedorHibernateSessionFactory(this);
	}

	void close() {
		if (sessionFactory != null) {
			// Clearing the field lets a repeated close skip the factory.
			sessionFactory.close();
			sessionFactory = null;
		}
		dataSource.close();
	}
}
