/*
 * Tests DravedorRecord and DravedorRecordHelper against a test server started once for the class.
 * Each test runs inside run(), which opens an admin service call and empties the order and
 * customer tables first. The small helpers build and insert customers, orders and sites in the
 * order init, setters, insert. Errors are checked through assertFails, which matches text in an
 * ERPException's message or in its cause's message. The tests cover CRUD with record versions,
 * field formatting, map casting and access by field path, line numbering, references between
 * tables, and number sequences with released numbers.
 */
package dravedor.erp.gotmodel.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.layers.sys.tables.RecTestCust;
import dravedor.erp.layers.sys.tables.RecTestOrder;
import dravedor.erp.layers.sys.tables.RecTestSite;
import dravedor.erp.test.TestServer;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 表记录：增删改及初始化、字段格式化、DravedorRecordHelper各方法、编号
 */
public class DravedorRecordTest {

	/** 模型中没有对应表的记录类 */
	public static class Unmodelled extends DravedorRecord {
		private static final long serialVersionUID = 1L;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The server is started once for the whole class; every test depends on the tables and
		// number-sequence rows it provides.
		assertTrue(TestServer.start("records"));
	}

	/** 以服务会话在新的数据会话中运行，先清空测试表 */
	private static void run(Runnable test) {
		// Orders and customers are deleted at the start of every test, so counts, line numbers and
		// reference lists see only what that test inserts; sites are not cleared here.
		ServiceDispatcher.runService("admin", () -> {
			DAOHelper.sqlExecuteUpdate("delete from RecTestOrder");
			DAOHelper.sqlExecuteUpdate("delete from RecTestCust");
			test.run();
		});
	}

	/**
	 * init runs before the setter so the table defaults are already set, and insert then stores
	 * the customer and gives it its recId.
	 */
	private static RecTestCust cust(String code) {
		RecTestCust cust = ObjectContainer.newLayeredInstance(RecTestCust.class);
		cust.init();
		cust.setCode(code);
		cust.insert();
		return cust;
	}

	/**
	 * dimCust goes into Dim.Cust separately from custCode, so a test can make an order refer to a
	 * customer by field, by dimension item, or both.
	 */
	private static RecTestOrder order(String orderNo, String custCode, String dimCust, int lineNum) {
		RecTestOrder order = ObjectContainer.newLayeredInstance(RecTestOrder.class);
		order.init();
		order.setOrderNo(orderNo);
		order.setCustCode(custCode);
		order.getDim().setCust(dimCust);
		order.setLineNum(BigDecimal.valueOf(lineNum));
		order.insert();
		return order;
	}

	/** 地点：上级地点及维度均引用parent(区域parentArea) */
	private static RecTestSite site(String code, String area, String parent, String parentArea) {
		RecTestSite site = ObjectContainer.newLayeredInstance(RecTestSite.class);
		site.init();
		site.setCode(code);
		site.setArea(area);
		site.setParent(parent);
		site.setParentArea(parentArea);
		// The dimension copies parent and parentArea, so the parent site is referenced both
		// through Parent/ParentArea and through Dim.Site/Dim.Area.
		site.getDim().setSite(parent);
		site.getDim().setArea(parentArea);
		site.insert();
		return site;
	}

	/**
	 * Any other exception type propagates and fails the test; fail() throws an AssertionError, so
	 * it is not caught by the ERPException handler.
	 */
	private static void assertFails(String message, Runnable call) {
		try {
			call.run();
			fail("应抛出异常：" + message);
		} catch (ERPException e) {
			// Joins the cause's message to the outer one, because the expected text may come from
			// either layer; with no cause only the outer message is checked.
			String all = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
			assertTrue(all, all.contains(message));
		}
	}

	@Test
	public void recordInsertsUpdatesDeletesAndInitsInTheCurrentSession() {
		run(() -> {
			RecTestCust cust = ObjectContainer.newLayeredInstance(RecTestCust.class);
			// init fills table defaults: name "新客户", amount scaled to two decimals, and the shared
			// empty-date instance, checked by identity below.
			cust.init();
			assertEquals("新客户", cust.getName());
			assertEquals(new BigDecimal("0.00"), cust.getAmount());
			assertSame(SysDateHelper.dateNull(), cust.getDocDate());
			cust.setCode("C001");
			// The insert runs inside a ttsbegin/ttscommit pair; after it the record has a positive
			// recId and version 0.
			DravedorSession.ttsbegin();
			cust.insert();
			DravedorSession.ttscommit();
			assertTrue(cust.getRecId() > 0);
			assertEquals(0, cust.getRecVersion());

			RecTestCust loaded = DAOHelper.findByRecId(RecTestCust.class, cust.getRecId());
			assertEquals("C001", loaded.getCode());
			loaded.setName("改名");
			loaded.update();
			// Each update raises the record version by one, so the first update moves it from 0 to
			// 1.
			assertEquals(1, loaded.getRecVersion());
			assertEquals("改名", DAOHelper.findByRecId(RecTestCust.class, cust.getRecId()).getName());
			assertEquals(Arrays.asList(cust.getRecId()), DravedorRecordHelper.getRecIds(Arrays.asList(loaded)));
			// A null list gives an empty result rather than an error.
			assertTrue(DravedorRecordHelper.getRecIds(null).isEmpty());

			loaded.delete();
			assertNull(DAOHelper.findByRecId(RecTestCust.class, cust.getRecId()));
		});
	}

	@Test
	public void fieldValuesAreFormattedAsTheTableSays() {
		run(() -> {
			RecTestCust cust = ObjectContainer.newLayeredInstance(RecTestCust.class);
			cust.setName("ABCDEFGHIJ"); // 字段长度8
			assertEquals("ABCDEFGH", cust.getName());
			cust.setCode("12345678901"); // 继承DataType长度10
			assertEquals("1234567890", cust.getCode());
			// A null string is stored as an empty string, not as null.
			cust.setCode(null);
			assertEquals("", cust.getCode());
			cust.setAmount(new BigDecimal("1.239")); // 两位小数，舍去
			assertEquals(new BigDecimal("1.23"), cust.getAmount());
			// 1900-01-01 becomes the same empty-date instance, so it is compared with assertSame.
			cust.setDocDate(Date.valueOf("1900-01-01"));
			assertSame(SysDateHelper.dateNull(), cust.getDocDate());

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("recId", "5");
			map.put("Name", "ABCDEFGHIJ");
			// castRecord formats field values while it fills the record, so the 10-character name
			// is cut to 8.
			assertEquals("ABCDEFGH", ((RecTestCust) DravedorRecordHelper.castRecord(map, RecTestCust.class)).getName());
			// 由数据库加载的记录，填充后同样格式化
			map.put("recId", String.valueOf(cust("C1").getRecId()));
			map.put("Amount", "9.999");
			RecTestCust stored = (RecTestCust) DravedorRecordHelper.castRecord(map, RecTestCust.class);
			assertEquals("ABCDEFGH", stored.getName());
			// 9.999 is cut to two decimals, giving 9.99, not rounded up to 10.00.
			assertEquals(new BigDecimal("9.99"), stored.getAmount());
			stored.update();
			// castRecordWithoutDoFieldFormat skips formatting, so the same map keeps the full
			// 10-character name.
			RecTestCust raw = (RecTestCust) DravedorRecordHelper.castRecordWithoutDoFieldFormat(map, RecTestCust.class);
			assertEquals("ABCDEFGHIJ", raw.getName());
		});
	}

	@Test
	public void castFromAMapAndFieldAccessByNameAndComponentItem() {
		run(() -> {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("recId", "77");
			// The key is lowercase "code" yet fills Code, so map keys are matched to fields
			// regardless of case.
			map.put("code", "C9");
			map.put("Amount", "5.678");
			map.put("DocDate", "2024-03-05");
			RecTestCust cust = (RecTestCust) DravedorRecordHelper.castRecord(map, RecTestCust.class);
			assertEquals(77, cust.getRecId());
			// recId 77 is not in the table yet, so the cast record has version -1.
			assertEquals(-1, cust.getRecVersion());
			assertEquals("C9", cust.getCode());
			assertEquals(new BigDecimal("5.67"), cust.getAmount());
			assertEquals(Date.valueOf("2024-03-05"), cust.getDocDate());
			cust.insert();
			// A map holding only recId gets the stored values and version 0 once that row exists.
			RecTestCust stored = (RecTestCust) DravedorRecordHelper.castRecord(Collections.singletonMap("recId", "77"), RecTestCust.class);
			assertEquals(0, stored.getRecVersion());
			assertEquals("C9", stored.getCode());

			RecTestOrder order = ObjectContainer.newLayeredInstance(RecTestOrder.class);
			order.init();
			DravedorRecordHelper.setFieldValue(order, "custCode", "C9");
			// A dotted path reaches an item inside the Dim component for both setting and reading.
			DravedorRecordHelper.setFieldValue(order, "Dim.Region", "R1");
			assertEquals("C9", order.getFieldValue("CustCode"));
			assertEquals("R1", DravedorRecordHelper.getFieldValue(order, "Dim.Region"));
			Map<String, Object> orderMap = order.castToMap();
			// castToMap puts the component under "Dim" as a nested map of its items.
			assertEquals("R1", ((Map<?, ?>) orderMap.get("Dim")).get("Region"));
			RecTestOrder copy = (RecTestOrder) DravedorRecordHelper.castRecord(orderMap, RecTestOrder.class);
			// Casting the map back and mapping again gives an equal map, so the round trip loses
			// no field.
			assertEquals(orderMap, copy.castToMap());

			assertTrue(DravedorRecordHelper.hasField(RecTestCust.class, "Code"));
			assertFalse(DravedorRecordHelper.hasField(RecTestCust.class, "Nope"));
			assertEquals(DravedorDataType.TypeDecimal, DravedorRecordHelper.getFieldType(RecTestCust.class, "Amount"));
			assertEquals(DravedorDataType.TypeString, DravedorRecordHelper.getFieldType(RecTestOrder.class, "Dim.Cust"));
			assertFails("字段值出错", () -> DravedorRecordHelper.getFieldValue(cust, "Nope"));
			assertFails("不存在维度项Nope", () -> DravedorRecordHelper.getFieldValue(order, "Dim.Nope"));
			Map<String, Object> bad = new HashMap<String, Object>(map);
			bad.put("Amount", "abc");
			assertFails("字段值【abc】出错", () -> DravedorRecordHelper.castRecord(bad, RecTestCust.class));
			assertFails("GOT模型中不存在", () -> new Unmodelled().castToMap());
			assertFails("类型错误", () -> DravedorRecordHelper.getFieldType(RecTestCust.class, "Code.X"));
			assertFails("不存在【Nope】字段", () -> DravedorRecordHelper.getFieldType(RecTestCust.class, "Nope"));

			assertEquals("C9", DravedorRecordHelper.castString(map, "Code"));
			// castDecimal returns the raw map value 5.678 without the two-decimal formatting
			// castRecord applied.
			assertEquals(new BigDecimal("5.678"), DravedorRecordHelper.castDecimal(map, "amount"));
			assertEquals(Date.valueOf("2024-03-05"), DravedorRecordHelper.castDate(map, "DocDate"));
			assertEquals(77L, DravedorRecordHelper.castLong(map, "RecId"));
			// A missing key gives the empty-date instance; a null map gives false for a boolean.
			assertSame(SysDateHelper.dateNull(), DravedorRecordHelper.castDate(map, "Nope"));
			assertFalse(DravedorRecordHelper.castBoolean(null, "X"));
		});
	}

	@Test
	public void nextLineNumberPerFilterValue() {
		run(() -> {
			order("O1", "C1", "", 1);
			RecTestOrder second = order("O2", "C1", "", 2);
			// O1 and O2 with CustCode C1 have line numbers 1 and 2, so the next is max 2 plus 1 =
			// 3.
			assertEquals(new BigDecimal("3"), DravedorRecordHelper.getNextLineNum(RecTestOrder.class, "LineNum", "CustCode", "C1"));
			// No row matches C2, so numbering starts at 1.
			assertEquals(BigDecimal.ONE, DravedorRecordHelper.getNextLineNum(RecTestOrder.class, "LineNum", "CustCode", "C2"));
			// The record overload takes the filter value from the record itself, here C1.
			assertEquals(new BigDecimal("3"), DravedorRecordHelper.getNextLineNum(second, "LineNum", "CustCode"));
			// With no filter field the maximum runs over all rows, still 2, giving 3.
			assertEquals(new BigDecimal("3"), DravedorRecordHelper.getNextLineNum(second, "LineNum", null));
			// With no line-number field the result is zero.
			assertEquals(BigDecimal.ZERO, DravedorRecordHelper.getNextLineNum(second, null, null));
		});
	}

	@Test
	public void recordsThatReferToARecordAreListedCheckedUpdatedAndValidated() {
		run(() -> {
			RecTestCust cust = cust("C1");
			RecTestOrder byField = order("O1", "C1", "", 1);
			RecTestOrder byDim = order("O2", "", "C1", 2);

			List<String> refs = DravedorRecordHelper.listRecordRef(cust, "Code");
			// Each entry names the referring table and field, or the dimension item, with its
			// count; O1 refers by field and O2 by dimension, one each.
			assertTrue(refs.toString(), refs.contains("测试订单.客户编码->引用1次"));
			assertTrue(refs.toString(), refs.contains("测试订单.维度.客户->引用1次"));
			// Nothing refers to Name, so the list is empty.
			assertTrue(DravedorRecordHelper.listRecordRef(cust, "Name").isEmpty());
			assertFails("已被引用，不能删除", () -> DravedorRecordHelper.checkRecordRef(cust));

			DravedorRecordHelper.validateRecordFieldRef(byField);
			byField.setCustCode("XX");
			// The check uses the record's current in-memory value XX, which matches no customer,
			// even though the change was never saved.
			assertFails("关联主表记录不存在", () -> DravedorRecordHelper.validateRecordFieldRef(byField));

			// Renaming C1 to C7 also rewrites the order field and the order dimension item; the
			// last message describes the change itself.
			List<String> updated = DravedorRecordHelper.updateRecordRef(cust, "Code", "C7");
			assertTrue(updated.toString(), updated.get(updated.size() - 1).contains("从[C1]变更为[C7]"));
			assertEquals("C7", DAOHelper.findByRecId(RecTestCust.class, cust.getRecId()).getCode());
			assertEquals("C7", DAOHelper.findByRecId(RecTestOrder.class, byField.getRecId()).getCustCode());
			assertEquals("C7", DAOHelper.findByRecId(RecTestOrder.class, byDim.getRecId()).getDim().getCust());

			// C2 has no referring records, so the check passes without an exception.
			DravedorRecordHelper.checkRecordRef(cust("C2"));

			// 带过滤字段的引用：引用方的过滤字段另有名称，维度的过滤为另一维度项
			DAOHelper.sqlExecuteUpdate("delete from RecTestSite");
			RecTestSite s1 = site("S1", "A1", "", "");
			RecTestSite s2 = site("S2", "A2", "S1", "A1");
			// S2's Parent S1 and ParentArea A1 match S1's code and area, so the rename reaches
			// Parent and Dim.Site, while the filter item Dim.Area keeps A1.
			DravedorRecordHelper.updateRecordRef(s1, "Code", "S9");
			RecTestSite s2Now = DAOHelper.findByRecId(RecTestSite.class, s2.getRecId());
			assertEquals("S9", s2Now.getParent());
			assertEquals("S9", s2Now.getDim().getSite());
			assertEquals("A1", s2Now.getDim().getArea());
		});
	}

	@Test
	public void numbersFromASequenceKeptInTheDataArea() {
		run(() -> {
			RecTestCust cust = ObjectContainer.newLayeredInstance(RecTestCust.class);
			cust.setCode("C1");
			// An unknown sequence fails before any sequence rows exist.
			assertFails("编号规则【RecTestNone】不存在", () -> DravedorRecordHelper.fetchNextNumSeq("RecTestNone", cust));
			// Freed numbers are deleted before their sequences, and only rows whose id starts with
			// RecTest are touched.
			DAOHelper.sqlExecuteUpdate("delete from SysNumSeqFree where NumSeqId like 'RecTest%'");
			DAOHelper.sqlExecuteUpdate("delete from SysNumSeq where NumSeqId like 'RecTest%'");
			// RecTestSeq puts the record's Code in front of a three-digit counter starting at 1;
			// RecTestFull allows one digit but starts at 10, so it has no numbers left.
			DAOHelper.sqlExecuteUpdate("insert into SysNumSeq(NumSeqId, Format, NextNum) values('RecTestSeq', '{Code}-###', 1), "
					+ "('RecTestFull', '#', 10)");

			assertEquals("C1-001", DravedorRecordHelper.fetchNextNumSeq("RecTestSeq", cust));
			assertEquals("C1-002", DravedorRecordHelper.fetchNextNumSeq("RecTestSeq", cust));
			// Releasing C1-001 frees counter value 1; releasing an empty number does nothing and
			// raises no error.
			DravedorRecordHelper.releaseNumSeq("RecTestSeq", cust, "C1-001");
			DravedorRecordHelper.releaseNumSeq("RecTestSeq", cust, "");
			Map<String, Object> map = Collections.singletonMap("code", "M");
			// The freed value 1 is reused with the prefix from map key "code", giving M-001; the
			// counter is at 3, so the next fetch gives M-003.
			assertEquals("M-001", DravedorRecordHelper.fetchNextNumSeqByMap("RecTestSeq", map));
			assertEquals("M-003", DravedorRecordHelper.fetchNextNumSeqByMap("RecTestSeq", map));
			DravedorRecordHelper.releaseNumSeqByMap("RecTestSeq", map, "M-003");
			// M-003 was released, so value 3 is free again and C1 gets C1-003 instead of C1-004.
			assertEquals("C1-003", DravedorRecordHelper.fetchNextNumSeq("RecTestSeq", cust));

			// C1-009 was never issued and X1-001 has another prefix, so neither may be released.
			assertFails("不是编号规则【RecTestSeq】已生成的编号", () -> DravedorRecordHelper.releaseNumSeq("RecTestSeq", cust, "C1-009"));
			assertFails("不是编号规则【RecTestSeq】已生成的编号", () -> DravedorRecordHelper.releaseNumSeq("RecTestSeq", cust, "X1-001"));
			assertFails("编号已用尽", () -> DravedorRecordHelper.fetchNextNumSeq("RecTestFull", cust));
		});
	}
}
