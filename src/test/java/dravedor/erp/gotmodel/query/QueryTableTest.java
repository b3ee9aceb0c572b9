/*
 * Builds QueryTable trees for GotOrder, with alias "t", against the "got" model. It checks joins
 * and relation items, where items with and/or and bracket nesting, and expansion of a component
 * value into one where item per array item. It covers group-by, aggregation, having and order-by
 * items, and a copy that shares no item objects with its source. A second test checks the
 * ERPException message for each kind of invalid item.
 */
package dravedor.erp.gotmodel.query;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.layers.sys.datatypes.DataType_GotDim;
import dravedor.erp.test.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTableTest {

	/**
	 * The GotOrder.Dim component field, resolved once and used both to build and to reject
	 * component where items.
	 */
	private static GOT_Table.TableFieldComponent dim;

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("got"));
		dim = (GOT_Table.TableFieldComponent) ObjectContainer.getInstance(GOTManager.class).getTable("GotOrder").getTableFieldByName("Dim");
	}

	/**
	 * A new root table for each test, so items added in one test never leak into another.
	 */
	private static QueryTable order() {
		QueryTable qt = new QueryTable();
		qt.tableId = "GotOrder";
		qt.tableName = "GotOrder";
		qt.aliasName = "t";
		return qt;
	}

	@Test
	public void buildAndCopy() {
		QueryTable qt = order();
		QueryTable cust = qt.joinQueryTable("GotCust", QueryRelation1N.OneToMany, QueryRelationJoinMode.InnerJoin);
		assertEquals("GotCust", cust.tableId);
		// The joined table can be found again under its generated alias, and its relation parent
		// is the root.
		assertSame(cust, qt.findInnerJoinedQueryTable(cust.aliasName));
		assertSame(qt, cust.findRelationParent(qt));
		QueryRelationItem relation = cust.findOrCreateRelationItem("Code", "CustCode");
		// The relation item on the joined table takes its related table id from the parent,
		// GotOrder.
		assertEquals("GotOrder", relation.relatedTableId);
		assertSame(relation, cust.findOrCreateRelationItem("Code", "CustCode"));

		// Trace: w1 gets the default And. addWhereItem_Or marks the next item Or. Two left
		// brackets before w2 give Bracket2, and the two right brackets close on the last item, w2,
		// giving Bracket2. w3 then starts with no bracket.
		QueryWhereItem w1 = qt.createWhereItem("OrderNo");
		qt.addWhereItem_Or();
		qt.addWhereItem_LeftBracket();
		qt.addWhereItem_LeftBracket();
		QueryWhereItem w2 = qt.findOrCreateWhereItem("Qty");
		w2.setValue("5");
		qt.addWhereItem_RightBracket();
		qt.addWhereItem_RightBracket();
		QueryWhereItem w3 = qt.createWhereItem("Amount", QueryWhereStatus.Lock, "x");
		assertEquals(QueryWhereAndOr.And, w1.andOr);
		assertEquals(QueryWhereAndOr.Or, w2.andOr);
		assertEquals(QueryWhereLeftBracket.Bracket2, w2.leftBracket);
		assertEquals(QueryWhereRightBracket.Bracket2, w2.rightBracket);
		assertEquals(QueryWhereLeftBracket.None, w3.leftBracket);
		// A where item takes the data type of its field, so decimal for Qty.
		assertEquals(DravedorDataType.TypeDecimal, w2.dataType);
		assertSame(w3, qt.findWhereItem("Amount", QueryWhereStatus.Lock, "x"));
		// A where item is matched by field, status and value: the Lock item with "x" is found, and
		// an Open one for Amount is created anew.
		assertNotSame(w3, qt.findOrCreateWhereItem("Amount", QueryWhereStatus.Open));

		DataType_GotDim value = new DataType_GotDim();
		value.setCust("C01");
		value.setRegion("R1");
		// The component value is split into the where items Dim_Cust = "C01" and Dim_Region =
		// "R1".
		qt.findOrCreateWhereItem(dim, value);
		assertEquals("C01", qt.findWhereItem("Dim_Cust").getValue());
		assertEquals("R1", qt.findWhereItem("Dim_Region").getValue());

		// A group-by alias for a component path is lower-cased with '$' in place of '.'.
		assertEquals("dim$cust", qt.findOrCreateGroupByItem("Dim.Cust").aliasName);
		assertSame(qt.findGroupByItem("Dim.Cust"), qt.findOrCreateGroupByItem("Dim.Cust"));
		QueryAggregationItem sum = qt.findOrCreateAggregationItem(QueryAggregationType.Sum, "Qty");
		// The aggregation alias is built as tableAlias_Aggregate_type_field, for example
		// "t_Aggregate_Sum_Qty".
		assertEquals("t_Aggregate_Sum_Qty", sum.aliasName);
		assertSame(sum, qt.findOrCreateAggregationItem(QueryAggregationType.Sum, "Qty"));
		// The same field with a different aggregation type is a separate item.
		assertNotSame(sum, qt.findOrCreateAggregationItem(QueryAggregationType.Count, "RecId"));
		assertEquals(QueryAggregationType.Sum, qt.createHavingItem(QueryAggregationType.Sum, "Qty").getAggregationType());
		qt.findOrCreateOrderByItem("OrderNo").descending = true;
		QueryField qty = new QueryField();
		qty.tableId = "GotOrder";
		qty.fieldName = "Qty";
		qt.queryFields.add(qty);

		QueryTable copy = qt.copy();
		// Index 1 is w2, since w1 was added first. Changing its value in the copy leaves the
		// original at "5".
		QueryWhereItem w2Copy = copy.queryWhere.get(1);
		assertNotSame(w2, w2Copy);
		assertEquals("5", w2Copy.getValue());
		assertEquals(QueryWhereRightBracket.Bracket2, w2Copy.rightBracket);
		w2Copy.setValue("6");
		assertEquals("5", w2.getValue());
		assertTrue(copy.queryOrderBy.get(0).descending);
		assertEquals("Qty", copy.queryFields.get(0).fieldName);
		assertNotSame(qty, copy.queryFields.get(0));
		assertEquals(QueryAggregationType.Sum, copy.getQueryHaving().get(0).getAggregationType());
		assertNotSame(qt.getQueryHaving().get(0), copy.getQueryHaving().get(0));
		QueryTable custCopy = copy.queryJoins.get(0);
		assertNotSame(cust, custCopy);
		// The copied join points back to the copied root, not to the original one.
		assertSame(copy, custCopy.findRelationParent(copy));
		assertEquals("CustCode", custCopy.queryRelations.get(0).relatedFieldName);
	}

	@Test
	public void invalidItems() {
		QueryTable qt = order();
		assertError("不存在字段【Nope】", () -> qt.createWhereItem("Nope"));
		// Component-style names such as "Dim_Nope" are checked against the array items as well.
		assertError("不存在字段【Dim_Nope】", () -> qt.createOrderByItem("Dim_Nope"));
		QueryTable cust = qt.joinQueryTable("GotCust", QueryRelation1N.OneToOne, QueryRelationJoinMode.LeftJoin);
		assertError("不存在字段【Nope】", () -> cust.createRelationItem("Code", "Nope"));
		// A component value of another class than the field's data type is refused with a "不匹配"
		// message.
		assertError("不匹配", () -> qt.findOrCreateWhereItem(dim, new DravedorComponent() {
			private static final long serialVersionUID = 1L;
		}));
		QueryTable none = new QueryTable();
		none.tableId = "NoTable";
		assertError("查询表【NoTable】不存在", () -> none.createGroupByItem("Code"));
		// Five open left brackets are allowed, and a sixth is refused.
		for (int i = 0; i < 5; i++) {
			qt.addWhereItem_LeftBracket();
		}
		assertError("括号不能超过5层", () -> qt.addWhereItem_LeftBracket());
	}

	/**
	 * Only ERPException is caught, so any other exception type, or no exception at all, fails the
	 * test.
	 */
	private static void assertError(String part, Runnable action) {
		try {
			action.run();
			fail("应抛出异常：" + part);
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(part));
		}
	}
}
