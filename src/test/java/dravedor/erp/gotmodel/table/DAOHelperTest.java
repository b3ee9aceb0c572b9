/*
 * Seeds DataTestItem with five rows through DAOHelper and then runs query, update, lock and insert
 * tests in name order. The seed rows are C1 to C5, with Qty = i * 10 and Seq = i % 2: C1, C3 and
 * C5 have Seq 1, and C2 and C4 have Seq 0. Each test body runs inside DravedorSessionTemplate.run.
 * Later tests see the changes made by earlier ones, so the expected counts depend on this order.
 */
package dravedor.erp.gotmodel.table;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.layers.sys.tables.DataTestItem;
import dravedor.erp.test.TestServer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 按名称顺序执行：查询在前，修改在后 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DAOHelperTest {

	static final String FROM = "from DataTestItem t";

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("data"));
		DravedorSessionTemplate.run(() -> {
			// Deleting first lets the seed run against a table that already holds rows from an
			// earlier run.
			DAOHelper.sqlExecuteUpdate("delete from DataTestItem");
			List<DataTestItem> items = new ArrayList<DataTestItem>();
			for (int i = 1; i <= 5; i++) {
				items.add(DataTestItem.of("C" + i, i * 10, i % 2));
			}
			DAOHelper.batchInsertRecords(items);
			// Batch insert assigns consecutive RecIds to the five records and starts each version
			// at 0.
			assertTrue(items.get(0).getRecId() > 0 && items.get(4).getRecId() == items.get(0).getRecId() + 4);
			assertEquals(0, items.get(0).getRecVersion());
		});
	}

	static List<String> codes(List<DataTestItem> items) {
		List<String> codes = new ArrayList<String>();
		items.forEach(item -> codes.add(item.getCode()));
		return codes;
	}

	static Map<String, Object> map(String key, Object value) {
		// Builds a one-entry named-parameter map.
		return Collections.singletonMap(key, value);
	}

	@Test
	public void hqlQueries() {
		DravedorSessionTemplate.run(() -> {
			// Qty between 10 and 40, both exclusive, matches C2 (20) and C3 (30).
			assertEquals(Arrays.asList("C2", "C3"), codes(DAOHelper.getRecordList(DataTestItem.class, FROM + " where t.Qty > ? and t.Qty < ? order by t.Code",
					new Object[] { BigDecimal.valueOf(10), BigDecimal.valueOf(40) })));
			assertEquals(Arrays.asList("C4", "C5"), codes(DAOHelper.getRecordList(DataTestItem.class, FROM + " where t.Code in (:codes) order by t.Code",
					map("codes", Arrays.asList("C4", "C5", "X")))));
			// With a first result of 1 and a maximum of 2 in Code order, the result is C2 and C3.
			assertEquals(Arrays.asList("C2", "C3"), codes(DAOHelper.getRecordList(DataTestItem.class, FROM + " order by t.Code", 1, 2)));
			// Records fetched through DAOHelper have their loaded flag set.
			assertTrue(DAOHelper.getRecordList(DataTestItem.class, FROM).get(0).loaded);
			assertEquals("C5", DAOHelper.getRecordsList("select t.Code, t.Seq " + FROM + " order by t.Code desc").get(0)[0]);
			assertEquals(Arrays.asList("C1", "C3", "C5"), DAOHelper.getPropertiesList("select t.Code " + FROM + " where t.Seq = :s order by t.Code", map("s", 1L)));
			Iterator<?> iterator = DAOHelper.getPropertiesIterator("select t.Code " + FROM + " order by t.Code", new Object[0]);
			assertEquals("C1", iterator.next());
			assertEquals("C2", iterator.next());
			assertEquals("C1", DAOHelper.getRecordIterator(DataTestItem.class, FROM + " order by t.Code", false).next().getCode());
			Map<String, Object> row = DAOHelper.getPropertiesListAliasMap("select t.Code as code, t.Seq as seq " + FROM + " where t.Code = ?", new Object[] { "C2" }).get(0);
			assertEquals("C2", row.get("code"));
			assertEquals(0L, row.get("seq"));
			// The count ignores the order by and returns all 5 rows. Seq = 1 gives 3, distinct Seq
			// gives the 2 values 0 and 1, and group by Seq gives 2 rows.
			assertEquals(5, DAOHelper.getListCounts(FROM + " order by t.Code"));
			assertEquals(3, DAOHelper.getListCounts("select t.Code " + FROM + " where t.Seq = ?", new Object[] { 1L }));
			assertEquals(2, DAOHelper.getListCounts("select distinct t.Seq " + FROM));
			assertEquals(2, DAOHelper.getListCounts("select t.Seq, count(*) " + FROM + " group by t.Seq"));
			assertEquals(5L, DAOHelper.getUniqueResult("select count(*) " + FROM));
			DataTestItem c3 = DAOHelper.getUniqueRecord(DataTestItem.class, FROM + " where t.Code = :c", map("c", "C3"));
			assertEquals("C3", DAOHelper.findByRecId(DataTestItem.class, c3.getRecId()).getCode());
			assertNull(DAOHelper.findByRecId(DataTestItem.class, -5L));
			assertEquals("C5", DAOHelper.getFirstResult("select t.Code " + FROM + " order by t.Code desc"));
			assertEquals("C4", DAOHelper.findRecord(DataTestItem.class, "Code", "C4").getCode());
			// A null key value finds no record.
			assertNull(DAOHelper.findRecord(DataTestItem.class, "Code", null));
			List<FieldKeyValue> keys = Arrays.asList(new FieldKeyValue("Seq", 1L), new FieldKeyValue("Qty", BigDecimal.valueOf(50)));
			// Seq = 1 together with Qty = 50 matches only C5.
			assertEquals("C5", DAOHelper.findRecord(DataTestItem.class, keys).getCode());
			// Trace: Seq = 1 gives C1, C3 and C5. In descending order that is C5, C3, C1, and
			// first result 1 with a maximum of 2 leaves C3, C1.
			assertEquals(Arrays.asList("C3", "C1"), codes(DAOHelper.findList(DataTestItem.class, "Seq", 1L,
					Arrays.asList(FieldOrderBy.desc("Code")), 1, 2)));
			assertEquals(Arrays.asList("C2", "C4"), codes(DAOHelper.findList(DataTestItem.class, "Seq", 0L, Arrays.asList(FieldOrderBy.asc("Qty")))));
		});
	}

	@Test
	public void sqlQueries() {
		DravedorSessionTemplate.run(() -> {
			// The native count is read through Number, since the driver decides its Java type.
			assertEquals(5L, ((Number) DAOHelper.sqlQueryToUniqueResult("select count(*) from DataTestItem")).longValue());
			// Qty > 10 gives C2 to C5, and first result 0 with a maximum of 2 keeps C2 and C3.
			assertEquals(Arrays.asList("C2", "C3"), DAOHelper.sqlQueryToList("select Code from DataTestItem where Qty > ? order by Code",
					new Object[] { 10 }, 0, 2));
			assertEquals("C1", DAOHelper.sqlQueryToIterator("select Code from DataTestItem where Code = :c", map("c", "C1")).next());
			assertEquals("C5", DAOHelper.sqlQueryToListAliasMap("select Code as code from DataTestItem order by Code desc").get(0).get("code"));
			List<DataTestItem> records = DAOHelper.sqlQueryToRecordList(DataTestItem.class, "select * from DataTestItem where Seq = :s order by Code", map("s", 0));
			assertEquals(Arrays.asList("C2", "C4"), codes(records));
			assertTrue(records.get(0).loaded);
			assertEquals("C3", DAOHelper.sqlQueryToUniqueRecord(DataTestItem.class, "select * from DataTestItem where Code = ?", new Object[] { "C3" }).getCode());
		});
	}

	@Test
	public void updatesDeletesAndLocks() throws Exception {
		DravedorSessionTemplate.run(() -> {
			// The two locking reads, findByRecId with true and getRecordList with true, run inside
			// ttsbegin and ttscommit. The locks are checked from another connection before the
			// commit.
			DravedorSession.ttsbegin();
			DataTestItem item = DAOHelper.findByRecId(DataTestItem.class, DAOHelper.findRecord(DataTestItem.class, "Code", "C1").getRecId(), true);
			assertLocked(item.getRecId());
			DataTestItem c2 = DAOHelper.getRecordList(DataTestItem.class, FROM + " where t.Code = ?", new Object[] { "C2" }, true).get(0);
			assertLocked(c2.getRecId());
			DravedorSession.ttscommit();

			// Read at version 0, before the update below, so its later update must be refused.
			DataTestItem stale = DAOHelper.findRecord(DataTestItem.class, "Code", "C1");
			item.setSeq(7);
			DAOHelper.batchUpdateRecords(Arrays.asList(item));
			// A successful batch update raises the version from 0 to 1.
			assertEquals(1, item.getRecVersion());
			assertEquals(7L, DAOHelper.findByRecId(DataTestItem.class, item.getRecId()).getSeq());
			for (int i = 0; i < 2; i++) { // 被拒绝的更新不改变记录版本，重试同样被拒绝
				try {
					DAOHelper.batchUpdateRecords(Arrays.asList(stale));
					fail();
				} catch (RuntimeException e) {
					assertTrue(e.getClass().getName(), e.getClass().getName().contains("StaleObjectState"));
				}
				assertEquals(0, stale.getRecVersion());
			}
			// The HQL update with positional parameters and the SQL update with named parameters
			// each change exactly one row.
			assertEquals(1, DAOHelper.executeUpdate("update DataTestItem t set t.Seq = ? where t.Code = ?", new Object[] { 8L, "C1" }));
			assertEquals(1, DAOHelper.sqlExecuteUpdate("update DataTestItem set Seq = :s where Code = :c", Map.of("s", 9, "c", "C2")));
			assertEquals(Arrays.asList(8L, 9L), DAOHelper.getPropertiesList("select t.Seq " + FROM + " where t.Code in ('C1', 'C2') order by t.Code"));
			// Deleting C5 leaves 4 rows, because the W rows inserted by the last test do not exist
			// yet.
			DAOHelper.batchDeleteRecords(Arrays.asList(DAOHelper.findRecord(DataTestItem.class, "Code", "C5")));
			assertEquals(4, DAOHelper.getListCounts(FROM));
		});
	}

	@Test
	public void writesAfterAQueryOutsideATransaction() {
		DravedorSessionTemplate.run(() -> {
			// An insert, then a query, then another insert outside a transaction: both inserted
			// rows must be visible.
			DataTestItem.of("W1", 1, 0).insert();
			DAOHelper.getListCounts(FROM);
			DataTestItem.of("W2", 2, 0).insert();
			assertEquals(2, DAOHelper.getListCounts(FROM + " where t.Code like 'W%'"));
			// 记录自带的RecId大于递增计数时，之后生成的RecId从其后继续
			DataTestItem own = DataTestItem.of("W3", 3, 0);
			own.setRecId(DAOHelper.findRecord(DataTestItem.class, "Code", "W2").getRecId() + 100);
			own.insert();
			DataTestItem next = DataTestItem.of("W4", 4, 0);
			next.insert();
			// Trace: own takes W2's RecId + 100, and the next generated RecId follows it at own +
			// 1.
			assertEquals(own.getRecId() + 1, next.getRecId());
		});
	}

	/** 另一连接不能立即锁定该行 */
	static void assertLocked(long recId) {
		// Uses a separate connection from data area "dat", with auto-commit off, and tries "for
		// update nowait" on the row. The row is treated as locked when this fails with a "Lock
		// wait timeout" message. fail() throws an AssertionError, not an SQLException, so an
		// unlocked row is reported rather than caught.
		try (Connection c = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dat").getDataSource().getConnection();
				Statement s = c.createStatement()) {
			c.setAutoCommit(false);
			s.executeQuery("select * from DataTestItem where RecId = " + recId + " for update nowait");
			fail("未锁定");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Lock wait timeout"));
		}
	}
}
