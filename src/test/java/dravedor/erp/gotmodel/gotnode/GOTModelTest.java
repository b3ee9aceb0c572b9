/*
 * Loads the "got" test model once and reads it through the shared GOTManager. It checks how
 * tables, fields, indexes and lookup groups resolve, including field properties taken over through
 * data types. It also covers data-type relations and sub-types, an app-layer entity replacing a
 * sys-layer one, solution-qualified ids, and form data sources and items. Finally, a separate
 * GOTManager loads a directory containing an unknown XML element and must fail with a message
 * naming the file and the element.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table.*;
import dravedor.erp.layers.sys.datatypes.DataType_GotDim;
import dravedor.erp.layers.sys.tables.GotOrder;
import dravedor.erp.test.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class GOTModelTest {

	/**
	 * Set once in start() and read by every test.
	 */
	private static GOTManager m;

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("got"));
		m = ObjectContainer.getInstance(GOTManager.class);
	}

	@Test
	public void tableAnswersFromModelAndInheritance() {
		GOT_Table order = m.getEntityByName(GOT_Table.class, "GotOrder");
		// The same table instance must come back by name, by entity type and through the generated
		// GotOrder class.
		assertSame(order, m.getTable("GotOrder"));
		assertSame(order, m.getEntityByName(EntityType.Table, "GotOrder"));
		assertSame(order, GOTHelper.getTableEntity(GotOrder.class));
		assertEquals("订单", order.getLabel());
		assertEquals("sys", order.getCreatedLayer());
		GOT_Table line = m.getTable("GotLine");
		assertEquals("Sub.GotLine", line.getLabel());
		// The dotted name maps to a DB table name with '$' in place of '.'.
		assertEquals("Sub$GotLine", line.getDBTableName());

		TableFieldString custCode = (TableFieldString) order.getTableFieldByName("CustCode");
		assertEquals(12, custCode.getStringSize()); // 经GotCustCodeSub继承GotCustCode
		assertEquals("下单客户", custCode.getLabel());
		// getTableField takes a "Table.Field" id, while getTableFieldByName takes the bare field
		// name.
		assertEquals("OrderNo", order.getTableField("GotOrder.OrderNo").getLabel());
		TableFieldDecimal amount = (TableFieldDecimal) order.getTableFieldByName("Amount");
		assertEquals(4, amount.getNumOfDecimals());
		// Amount has Floor rounding and 4 decimals, while Qty below keeps HalfEven and 2 decimals,
		// so field properties are resolved per field.
		assertEquals(GOT_Property_RoundOff.Floor, amount.getRoundOff());
		assertEquals("money", amount.getDisplayStyle());
		assertFalse(amount.getShowZero());
		assertEquals("金额", amount.getLabel());
		TableFieldDecimal qty = (TableFieldDecimal) order.getTableFieldByName("Qty");
		assertEquals(2, qty.getNumOfDecimals());
		assertEquals(GOT_Property_RoundOff.HalfEven, qty.getRoundOff());
		assertTrue(qty.getShowZero());
		TableFieldEnum status = (TableFieldEnum) order.getTableFieldByName("Status");
		// Each provider entry is turned into "{label=..., value=...}" so that order and content
		// are checked in one comparison.
		assertEquals("[{label=打开, value=0}, {label=关闭, value=1}]", status.getDataProvider().stream()
				.map(p -> "{label=" + p.get("label") + ", value=" + p.get("value") + "}").collect(Collectors.toList()).toString());
		assertEquals("radio", status.getDisplayStyle());
		TableField note = order.getTableFieldByName("Ext.Note");
		// A field named "Ext.Note" added by the app layer gets the DB field name "Ext$Note". Qty
		// in the same table still reports the sys layer.
		assertEquals("Ext$Note", note.getDBFieldName());
		assertEquals("app", note.getCreatedLayer());
		assertEquals("sys", qty.getCreatedLayer());

		TableIndex orderIdx = order.getTableIndexByName("OrderIdx");
		assertTrue(orderIdx.isUnique());
		assertEquals("OrderNo", orderIdx.getIndexItems().get(0).getRefTableField().getName());
		// The first index item, OrderNo, sorts descending.
		assertEquals(GOT_Property_SortOrder.Desc, orderIdx.getIndexItems().get(0).getSortOrder());
		assertEquals("RecIdx", order.getDefaultOrderBy().getName());
		// GotOrder has no SysActive field, while GotCust below has one.
		assertNull(order.getSysActiveField());

		GOT_Table cust = m.getTable("GotCust");
		assertEquals("[Code, Name]", cust.getAutoLookupFieldGroup().getTableFieldGroupItems().stream()
				.map(i -> i.getRefTableField().getName()).collect(Collectors.toList()).toString());
		assertEquals("SysActive", cust.getSysActiveField().getName());
		// GotCust is the main table of exactly the GotCustCode data type.
		assertEquals("[GotCustCode]", ids(cust.getDataTypesForMainTable()));
	}

	@Test
	public void dataTypesAnswerRecordHelper() {
		GOT_DataTypeString code = (GOT_DataTypeString) m.getEntity("GotCustCode");
		assertEquals("GotCust", code.getRefTable().getId());
		assertEquals("Code", code.getRefField().getName());
		// GotCustCode looks up GotCust.Code, filtered by the Company field.
		assertEquals("Company", code.getRefFilterField().getName());
		assertTrue(code.getDataTypeRelation().isValidateDelete());
		// Both the inheriting string type and the GotDim component list GotCustCode as their
		// parent type.
		assertEquals("[GotCustCodeSub, GotDim]", ids(code.getSubDataTypes()));
		assertEquals("[GotCust.Code]", code.getRefTableFields().stream().map(f -> f.getId()).collect(Collectors.toList()).toString());
		GOT_DataTypeComponent dim = (GOT_DataTypeComponent) m.getEntity("GotDim");
		// The GotDim array item that refers to GotCustCode is named "Cust".
		assertEquals("Cust", dim.getArrayItemByRefDataType(code).getName());
		assertEquals("GotOrder.Dim", dim.getRefTableFields().get(0).getId());
		TableFieldComponent dimField = (TableFieldComponent) m.getTable("GotOrder").getTableFieldByName("Dim");
		assertEquals("GotRegion", dimField.getDataTypeArrayItem("Region").getRefDataType().getId());
		assertEquals("区域", dimField.getDataTypeArrayItem("Region").getLabel());
		// The label of the component path "Dim.Cust" joins the field's label and the item's label
		// with '.'.
		assertEquals("维度.客户", GOTHelper.getTableFieldLabel("GotOrder", "Dim.Cust"));
		assertEquals("GotDim", GOTHelper.getEntityId(DataType_GotDim.class));
	}

	@Test
	public void layersSolutionsAndForms() throws Exception {
		// The generated DataType_GotDim class maps back to the entity id GotDim.
		GOT_Class calc = m.getClass("GotCalc"); // app层替换sys层的同id实体
		assertEquals("计算(应用层)", calc.getLabel());
		assertEquals("sys", calc.getCreatedLayer());
		assertEquals("app", calc.getModifiedLayer());
		// The replacing entity does not duplicate the id: the class list holds exactly one
		// GotCalc.
		assertEquals(1, m.getEntitys(EntityType.Class).stream().filter(e -> e.getId().equals("GotCalc")).count());

		LayeredGOTEntityManager lm = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		assertTrue(m.getEntity("got.demo.GotDemoItem") instanceof GOT_Table);
		// A solution id such as "got.demo.GotDemoItem" is recognised as one, while the plain
		// dotted name "Sub.GotLine" is not. getEntitySimpleName strips the solution prefix.
		assertTrue(lm.isSolutionEntityId("got.demo.GotDemoItem"));
		assertFalse(lm.isSolutionEntityName("Sub.GotLine"));
		assertEquals("GotDemoItem", lm.getEntitySimpleName(EntityType.Table, "got.demo.GotDemoItem"));
		assertEquals("app", m.getEntity("got.demo.GotDemoItem").getCreatedLayer());

		GOT_Form form = m.getForm("GotOrderForm");
		assertEquals("订单维护", form.getFormTitle());
		GOT_Form.FormDataSource ds = form.getFormDataSourceByName("Order");
		assertEquals("金额", ds.getDataSourceFieldByTableFieldId("GotOrder.Amount").getLabel());
		assertEquals("金额输入", ((GOT_Form.FormDesign.FormItem_Editor) form.getFormDesign().getFormItemByName("AmountEditor")).getLabel());
		assertEquals("确定", ((GOT_Form.FormDesign.FormItem_ButtonBase) form.getFormDesign().getFormItemByName("OkButton")).getLabel());

		// A temporary directory holds one XML file with an unknown child element.
		File dir = Files.createTempDirectory("got-bad").toFile();
		Files.write(new File(dir, "Bad.xml").toPath(), "<GOT_Table id=\"Bad\" name=\"Bad\"><TableFieldX/></GOT_Table>".getBytes());
		try {
			// A new GOTManager is used, not the container's, so the shared model from start() is
			// left untouched when loading fails.
			new GOTManager().loadModel(dir, "sys", null);
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Bad.xml") && e.getMessage().contains("无法识别的元素TableFieldX"));
		}
	}

	/**
	 * Ids are sorted so the comparison does not depend on the order of the returned list.
	 */
	private static String ids(java.util.List<? extends GOT_Entity> entities) {
		return entities.stream().map(GOT_Entity::getId).sorted().collect(Collectors.toList()).toString();
	}
}
