/*
 * Integration test that prepares a local MySQL test schema, starts the server with the "data"
 * profile and checks the data-area life cycle. It covers the columns and index added to an
 * existing table at start-up, separate object instances per data area picked through the
 * current-area setting on the thread, and a record written and reloaded inside a session. It also
 * checks that stopping the server disables and closes every area. The static query helper is
 * reused by DravedorSessionTest to read rows through a separate pooled connection.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SampleExtension;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.layers.sys.tables.DataTestItem;
import dravedor.erp.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataAreaTest {

	/**
	 * Collects column 1 of every row as a string, in result order, and returns an empty list when
	 * there are no rows. The statement and result set are closed here, but the connection stays
	 * open for the caller to close.
	 */
	static List<String> query(Connection connection, String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	public void dataAreasOpenWithTheirTablesAndObjectsAndClose() throws Exception {
		// 表已存在但只有主键：启动时补齐字段；临时表不建
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
				Statement s = c.createStatement()) {
			// This must run before the server starts. DataTestItem then holds only its primary
			// key, so the later column and index checks show what start-up added, and the missing
			// DataTestTmp shows that temporary tables are not created.
			s.execute("drop table if exists DataTestItem");
			s.execute("drop table if exists DataTestTmp");
			s.execute("create table DataTestItem (RecId bigint not null primary key)");
		}
		assertTrue(TestServer.start("data"));

		DataAreaManager manager = ObjectContainer.getInstance(DataAreaManager.class);
		List<String> names = new ArrayList<String>();
		manager.getDataAreas().forEach(dataArea -> names.add(dataArea.getName()));
		// Data areas are expected in the order dat, then da2.
		assertEquals(Arrays.asList("dat", "da2"), names);
		assertEquals("dat", manager.getDefaultDataArea());
		assertTrue(SampleExtension.calls.containsAll(Arrays.asList("created:dat", "initialized:dat", "activated:dat",
				"created:da2", "initialized:da2", "activated:da2")));
		// containsAll ignores order, so this separate index comparison is what proves that
		// creation comes before initialization for the same area.
		assertTrue(SampleExtension.calls.indexOf("created:dat") < SampleExtension.calls.indexOf("initialized:dat"));

		DataArea da2 = manager.getDataArea("da2");
		try (Connection c = da2.getDataSource().getConnection()) {
			// Rows are sorted by column name so the expected list does not depend on the order in
			// which columns were added. The query runs through da2's own data source, so it shows
			// that area's schema.
			assertEquals(Arrays.asList("Code", "Qty", "RecId", "RecVersion", "Seq"), query(c, "select column_name from information_schema.columns"
					+ " where table_schema=database() and table_name='DataTestItem' order by column_name"));
			assertEquals(Arrays.asList("Seq"), query(c, "select column_name from information_schema.statistics"
					+ " where table_schema=database() and table_name='DataTestItem' and index_name='SeqIdx'"));
			assertTrue(query(c, "show tables like 'DataTestTmp'").isEmpty());
		}

		// 每个数据区各有自己的对象，当前数据区由线程变量决定，默认为dat
		DAO datDao = ObjectContainer.getInstance(DAO.class, "dat");
		// No current area has been set yet on this thread, so DataAreaHelper falls back to the
		// default area, dat.
		assertSame(datDao, DataAreaHelper.getInstance(DAO.class));
		assertNotSame(datDao, ObjectContainer.getInstance(DAO.class, "da2"));
		assertNotSame(manager.getDataArea("dat").getSessionFactory(), da2.getSessionFactory());
		DataAreaHelper.setCurrentDataArea("da2");
		assertEquals("da2", DataAreaHelper.getCurrentDataArea());
		assertSame(ObjectContainer.getInstance(DAO.class, "da2"), DataAreaHelper.getInstance(DAO.class));
		// 在da2中写入并经DravedorRecordInstantiator加载
		DataTestItem loaded = DravedorSessionTemplate.supply(() -> {
			DAOHelper.sqlExecuteUpdate("delete from DataTestItem");
			DAOHelper.batchInsertRecords(Arrays.asList(DataTestItem.of("A1", 3, 1)));
			return DAOHelper.findRecord(DataTestItem.class, "Code", "A1");
		});
		assertTrue(loaded.loaded);
		assertEquals(3, loaded.getQty().intValue());
		// Clearing the current area returns this thread to the default area for the code that
		// follows.
		DataAreaHelper.setCurrentDataArea(null);
		try {
			// An unknown area name throws an ERPException instead of returning null.
			ObjectContainer.getInstance(DAO.class, "nope");
			fail();
		} catch (ERPException e) {
			assertEquals("数据区nope不存在", e.getMessage());
		}

		// da2 was fetched before the stop so that its data source can still be checked as closed
		// once the manager's list is empty.
		ERPServer.stop();
		assertTrue(SampleExtension.calls.containsAll(Arrays.asList("disabled:dat", "disabled:da2")));
		assertTrue(da2.getDataSource().isClosed());
		assertTrue(manager.getDataAreas().isEmpty());
	}
}
