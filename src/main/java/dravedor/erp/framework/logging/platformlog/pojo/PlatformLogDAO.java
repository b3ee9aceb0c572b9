/*
 * Creates a separate logging database for platform log records and serves it through a lazily
 * built singleton. A static initializer lists the classpath location of the MyBatis mapper XML for
 * each log record type. It also loads enum, data type and table schema XML into an in-memory data
 * dictionary. The first getInstance call reads connection settings from the container's Config.xml
 * and builds a Druid pool, a MyBatis session factory with null-filling type handlers and a
 * Database wrapper, then creates or syncs a fixed set of log tables. Callers then open sessions,
 * run single-row selects, ensure further tables from the dictionary, or drop monthly tables older
 * than a retention window.
 */
package dravedor.erp.framework.logging.platformlog.pojo;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.platformlog.PlatformLog;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseConfigImpl;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.StringTypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Final, with a private constructor, so the only instance is the one built by getInstance.
 */
public final class PlatformLogDAO {
	private static Logger logger = Logger.getLogger(PlatformLogDAO.class);
	/**
	 * Volatile so that threads reading it outside the lock in getInstance see a fully constructed
	 * object.
	 */
	private static volatile PlatformLogDAO instance;
	/**
	 * Filled once by the static block and parsed by loadMappers in this order.
	 */
	private static List<String> mapperPaths = new ArrayList<String>();
	private static Datadictionary dataDictionary;
	static {
		// Each path is classpath-relative, for example the PlatformLog package path with dots
		// turned into slashes, followed by "/mappings/Log_Web-mapping.xml".
		String basePath = PlatformLog.class.getPackage().getName().replace('.', '/') + "/mappings/";
		String suffix = "-mapping.xml";
		mapperPaths.add(basePath + Log_ServerStart.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_ClientBehavior.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_ClientException.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_ClientNetworkError.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_ClientNetworkRequest.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_ClientOverTimeFrame.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_DravedorForm.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_ServiceDispatcher.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_UserLogin.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_Web.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_PerformanceTiming.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_PerformanceMemory.class.getSimpleName() + suffix);
		mapperPaths.add(basePath + Log_PerformanceXmlHttpRequest.class.getSimpleName() + suffix);

		// Built in a local variable and published to the field only after all three schema groups
		// have loaded.
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(
				PlatformLog.class.getClassLoader());
		// Reused without the trailing slash because each pattern below adds "/schemas/...".
		basePath = PlatformLog.class.getPackage().getName().replace(".", "/");
		Resource[] enumXmls;
		Resource[] datatypesXmls;
		Resource[] tablesXmls;
		try {
			// classpath*: searches every classpath root, so schema files spread over several jars
			// are all found.
			enumXmls = patternResolver.getResources(String.format("classpath*:%s/schemas/enums/*.xml",
					basePath));
			datatypesXmls = patternResolver.getResources(String.format(
					"classpath*:%s/schemas/datatypes/*.xml", basePath));
			tablesXmls = patternResolver.getResources(String.format("classpath*:%s/schemas/tables/*.xml",
					basePath));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "load Platform Log Schema Error", e);
		}
		// Each file is passed on its own as a one-element array. An unreadable file aborts class
		// initialization with an ERPException that names the resource, so the class cannot be used
		// at all.
		if (enumXmls != null && enumXmls.length > 0) {
			for (Resource xmlResource : enumXmls) {
				try (InputStream istream = xmlResource.getInputStream()) {
					String xmlText = IOUtils.toString(istream, StandardCharsets.UTF_8);
					datadictionary.addEnumDocuments(new String[] { xmlText });
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("加载Platform Log Schema ERROR：%s", xmlResource), e);
				}
			}
		}
		if (datatypesXmls != null && datatypesXmls.length > 0) {
			for (Resource xmlResource : datatypesXmls) {
				try (InputStream istream = xmlResource.getInputStream()) {
					String xmlText = IOUtils.toString(istream, StandardCharsets.UTF_8);
					datadictionary.addDataTypeDocuments(new String[] { xmlText });
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("加载Platform Log Schema ERROR：%s", xmlResource), e);
				}
			}
		}
		if (tablesXmls != null && tablesXmls.length > 0) {
			for (Resource xmlResource : tablesXmls) {
				try (InputStream istream = xmlResource.getInputStream()) {
					String xmlText = IOUtils.toString(istream, StandardCharsets.UTF_8);
					datadictionary.addTableDocuments(new String[] { xmlText });
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("加载Platform Log Schema ERROR：%s", xmlResource), e);
				}
			}
		}
		dataDictionary = datadictionary;
		// The final loggedTables field is declared further down but assigned here. It starts empty
		// and records the tables that ensureSchema has already handled in this JVM.
		loggedTables = new ArrayList<String>();
	}

	/**
	 * Set once by the constructor. openSession and selectOne depend on it.
	 */
	private SqlSessionFactory sqlSessionFactory;

	private Database database;

	private PlatformLogDAO() {
		try {
			// The config file is resolved relative to the container directory of the running
			// environment.
			File configFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class)
					.getContainerDir(), "WEB-INF/config/Config.xml");
			Document document = DocumentHelper.parseText(FileUtils.readFileToString(configFile, "utf-8"));
			Element loggingConfiguration = document.getRootElement().element("logging-configuration");
			// This exception and any other failure below are caught at the end of the constructor
			// and rethrown as a RuntimeException.
			if (loggingConfiguration == null) {
				// 未配置，需要提示用户
				throw new Exception("未配置logging信息！");
			}
			// If one of these property elements is missing, selectSingleNode gives null and the
			// getTextTrim call below fails, which also ends in the constructor's catch.
			Element jdbc_url = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.jdbc_url']");
			Element driver_class = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.driver_class']");
			Element userElement = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.user']");
			Element passwordElement = (Element) loggingConfiguration
					.selectSingleNode("property[@name='dravedor.framework.logging.database.password']");
			DruidDataSource dataSource = new DruidDataSource();
			dataSource.setName("DataSource-PlatformLog");
			dataSource.setUrl(jdbc_url.getTextTrim());
			dataSource.setUsername(userElement.getTextTrim());
			dataSource.setPassword(passwordElement.getTextTrim());
			// A blank driver_class falls back to a driver class that DatabaseFactory derives from
			// the JDBC URL.
			if (StringUtils.isNotBlank(driver_class.getTextTrim())) {
				dataSource.setDriverClassName(driver_class.getTextTrim());
			} else {
				String url = jdbc_url.getTextTrim();
				String driverClass = DatabaseFactory.getDriverClass(url);
				dataSource.setDriverClassName(driverClass);
			}
			dataSource.setTimeBetweenEvictionRunsMillis(10 * 1000);// 间隔10秒检查，回收一次
			dataSource.setMinEvictableIdleTimeMillis(60 * 1000);// 检测空闲连接，超过1分钟，就回收连接
			dataSource.setMaxEvictableIdleTimeMillis(600 * 1000);// 连接最大空闲时间，10分钟，若空闲10分钟，则回收
			dataSource.setValidationQuery("select 1");
			dataSource.setValidationQueryTimeout(5);// 检测超时时间(秒)
			dataSource.setTestOnBorrow(true);
			dataSource.setTestWhileIdle(true);
			dataSource.setRemoveAbandoned(false);// 不强制删除超过时长的连接
			dataSource.setRemoveAbandonedTimeoutMillis(1800 * 1000);// 连接占用超过30分钟视为泄漏
			dataSource.setLogAbandoned(true);// 将当前关闭动作记录到日志
			// The pool opens with 4 connections, grows to at most 16, and a caller waits up to 60
			// seconds for a free one.
			dataSource.setInitialSize(4);
			dataSource.setMaxActive(16);
			dataSource.setMaxWait(60000);

			// JdbcTransactionFactory commits and rolls back on the raw JDBC connection, so
			// sessions opened with autoCommit true commit each statement.
			TransactionFactory transactionFactory = new JdbcTransactionFactory();
			Environment environment = new Environment("environment", transactionFactory, dataSource);
			Configuration configuration = new Configuration(environment);

			this.registerTypeHandlers(configuration);
			this.loadMappers(configuration);
			sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
			// The Database wrapper shares the same pool, so schema work and MyBatis statements
			// draw on the same 16 connections.
			database = DatabaseFactory.createDatabase(dataSource, new DatabaseConfigImpl());
			// Runs last because it needs database to be set.
			this.ensureLogTables();
		} catch (Exception e) {
			// A partly built database is closed and close errors are ignored, so the original
			// cause is the one reported. instance stays null, so a later getInstance call tries
			// the whole construction again.
			try {
				if(database != null) database.close();
			} catch (Exception ex) {

			}
			logger.warn("初始化日志数据库错误", e);
			throw new RuntimeException("数据库连接池初始化失败", e);
		}
	}

	private void registerTypeHandlers(Configuration configuration) {
		TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
		// Replaces the handler for parameters of unknown Java type. For example, a null declared
		// VARCHAR is written as an empty string instead of SQL NULL, while a null DATE or TIME
		// becomes the helper's null date or time. Nulls of any other JDBC type pass through
		// unchanged.
		registry.register(new UnknownTypeHandler(registry) {

			@Override
			public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
					throws SQLException {
				if (jdbcType == JdbcType.VARCHAR || jdbcType == JdbcType.NVARCHAR) {
					if (parameter == null)
						parameter = "";
				} else if (jdbcType == JdbcType.DATE && parameter == null) {
					parameter = SysDateHelper.dateNull();
				} else if (jdbcType == JdbcType.TIME && parameter == null) {
					parameter = SysTimeHelper.timeNull();
				}
				super.setParameter(ps, i, parameter, jdbcType);
			}
		});
		// Because a null String is turned into "" first, BaseTypeHandler.setParameter always sees
		// a non-null value and calls setNonNullParameter rather than setNull.
		StringTypeHandler stringTypeHandler = new StringTypeHandler() {

			public void setStringParameter(PreparedStatement ps, int i, String parameter, JdbcType jdbcType)
					throws SQLException {
				if (parameter == null)
					parameter = "";
				super.setParameter(ps, i, parameter, jdbcType);
			}

			@Override
			public void setParameter(PreparedStatement statement, int i, String o, JdbcType type)
					throws SQLException {
				this.setStringParameter(statement, i, o, type);
			}
		};
		// Only VARCHAR and NVARCHAR String parameters get this handler. Other JDBC types keep
		// MyBatis's default String handling.
		registry.register(String.class, JdbcType.VARCHAR, stringTypeHandler);
		registry.register(String.class, JdbcType.NVARCHAR, stringTypeHandler);
	}

	/**
	 * A mapper path that is not on the classpath makes Resources.getResourceAsStream throw
	 * IOException, which fails the constructor.
	 */
	private void loadMappers(Configuration configuration) throws IOException {
		for (String mapperResouce : mapperPaths) {
			try (InputStream inputStream = Resources.getResourceAsStream(mapperResouce);) {
				XMLMapperBuilder mapperParser = new XMLMapperBuilder(inputStream, configuration,
						mapperResouce, configuration.getSqlFragments());
				mapperParser.parse();
			}
		}
	}

	/**
	 * Double-checked locking: only the first caller pays for construction, and any exception from
	 * the constructor reaches that caller.
	 */
	public static PlatformLogDAO getInstance() {
		if (instance == null) {
			synchronized (PlatformLogDAO.class) {
				if (instance == null) {
					instance = new PlatformLogDAO();
				}
			}
		}
		return instance;
	}

	/**
	 * The caller owns the returned session and must close it.
	 */
	public SqlSession openSession(boolean autoCommit) {
		return sqlSessionFactory.openSession(autoCommit);
	}

	// 日志专用，根据statement和data，返回单条
	public static Object selectOne(String statement, Object params) {
		// Opens an auto-commit session on the singleton, so the first call also triggers
		// construction. A null params uses the no-argument selectOne. The session is closed in
		// finally even when the query throws. MyBatis gives null for no row and throws if more
		// than one row matches.
		SqlSession session = null;
		try {
			session = getInstance().openSession(true);
			if (params != null) {
				return session.selectOne(statement, params);
			} else {
				return session.selectOne(statement);
			}
		} finally {
			if (session != null) {
				session.close();
				session = null;
			}
		}
	}

	public Database getDatabase() {
		return database;
	}

	/**
	 * Holds table names compared case-sensitively by contains. Entries are never removed.
	 */
	private final static List<String> loggedTables;

	/**
	 * Each table here is named after its schema. Only eight of the thirteen mapped record types
	 * are ensured by this method.
	 */
	private void ensureLogTables() {
		this.ensureSchema(Log_ServerStart.class.getSimpleName(), Log_ServerStart.class.getSimpleName());
		this.ensureSchema(Log_ClientException.class.getSimpleName(), Log_ClientException.class.getSimpleName());
		this.ensureSchema(Log_ClientNetworkError.class.getSimpleName(), Log_ClientNetworkError
				.class.getSimpleName());
		this.ensureSchema(Log_ClientOverTimeFrame.class.getSimpleName(), Log_ClientOverTimeFrame
				.class.getSimpleName());
		this.ensureSchema(Log_UserLogin.class.getSimpleName(), Log_UserLogin.class.getSimpleName());
		this.ensureSchema(Log_PerformanceTiming.class.getSimpleName(), Log_PerformanceTiming.class
				.getSimpleName());
		this.ensureSchema(Log_PerformanceMemory.class.getSimpleName(), Log_PerformanceMemory.class
				.getSimpleName());
		this.ensureSchema(Log_PerformanceXmlHttpRequest.class.getSimpleName(),
				Log_PerformanceXmlHttpRequest.class.getSimpleName());
	}

	/**
	 * Skips a blank name or one already handled. The dictionary table is renamed to tableName only
	 * for the create or sync call, and the finally block restores the name so that later reads of
	 * the same schema see it unchanged.
	 */
	public void ensureSchema(String tableName, String schemaName) {
		if (StringUtils.isBlank(tableName) || loggedTables.contains(tableName))
			return;

		// A missing table is created from the schema. An existing one is synced against the schema
		// through MergeDatabaseFactory.
		if (!database.exitTable(tableName)) {
			Table schemaTable = dataDictionary.readerTable(schemaName);
			try {
				schemaTable.setTableName(tableName);
				database.createTable(schemaTable);
			} finally {
				schemaTable.setTableName(schemaName);
			}
		} else {
			Table schemaTable = dataDictionary.readerTable(schemaName);
			String schemaTableName = schemaTable.getTableName();
			try {
				schemaTable.setTableName(tableName);
				MergeDatabaseFactory.getInstance().syncDatabaseTable(schemaTable, database);
			} finally {
				schemaTable.setTableName(schemaTableName);
			}
		}
		// Recorded only after create or sync succeeds, so a failed attempt is retried on the next
		// call.
		loggedTables.add(tableName);
	}

	/**
	 * Does nothing for zero or negative retention. baseDate is today minus retentionDay days.
	 */
	public void cleanExpiredData(int retentionDay) {
		if (retentionDay <= 0) return;
		Date baseDate = SysDateHelper.add(SysDateHelper.today(), (retentionDay) * -1);
		List<String> tableNameList = database.readerTableNames();

		String[] prefixGroups = new String[] { "Log_ClientBehavior", "Log_ClientNetworkRequest",
				"Log_DravedorForm", "Log_ServiceDispatcher", "Log_Web", "" };
		for (String tableName : tableNameList) {
			for (String prefix : prefixGroups) {
				// The pattern requires the prefix, an underscore and exactly six digits, for
				// example Log_Web_ followed by six digits. Where identifiers are case-insensitive,
				// both the prefix and the table name are lowercased before matching.
				String regex = "^" + (database.isIdentifierCS() ? prefix : prefix.toLowerCase())
						+ "_\\d{6}$";
				boolean table_matched = false;
				if (database.isIdentifierCS()) {
					table_matched = tableName.matches(regex);
				} else {
					table_matched = tableName.toLowerCase().matches(regex);
				}
				if (table_matched) {
					try {
						// The six digits are read as a four-digit year followed by a two-digit
						// month.
						int year = Integer.parseInt(tableName.substring(tableName.length() - 6, tableName
								.length() - 2));
						int month = Integer.parseInt(tableName.substring(tableName.length() - 2));
						// A table is dropped only when its year and month fall before baseDate's
						// month. If baseDate is in month M of year Y, a table for month M-1 of Y
						// is dropped and one for month M is kept, so the whole month containing
						// baseDate survives.
						if (year < SysDateHelper.getYear(baseDate)
								|| year == SysDateHelper.getYear(baseDate)
										&& month < SysDateHelper.getMonth(baseDate)) {
							database.dropTable(tableName);
						}
					} catch (Exception e) {
						// A parse or drop failure is logged at debug level and skipped, so one bad
						// table does not stop the cleanup of the others.
						logger.debug(String.format("清理过期日志表错误：%s", tableName), e);
					}
				}
			}
		}
	}
}
