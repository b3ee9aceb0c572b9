/*
 * Sample class entity giving the plugin and reference tests fixed results. confirm adds a trace
 * entry, price returns its input, total is redirected to SalesCalc, and post reports whether a
 * transaction is open.
 */
package demo.sales.layers.app.classes;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayersTrace;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionMethodReference;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.Transactional;
import dravedor.erp.gotmodel.cls.DravedorClass;

/** 应用demo.sales的Class实体(测试样例) */
public class SalesOrder extends DravedorClass {

	/**
	 * Goes through the layer locator so callers get the layered class, not this one directly.
	 */
	public static SalesOrder newInstance() {
		return (SalesOrder) ObjectContainer.newLayeredInstance(
				ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Class, "demo.sales.SalesOrder"));
	}

	public String confirm(String no) {
		LayersTrace.add("confirm " + no);
		return "confirmed " + no;
	}

	public int price(int qty) {
		return qty;
	}

	@SolutionMethodReference(entityId = "demo.sales.SalesCalc", methodName = "total")
	public int total(int qty) {
		// The tests expect 8 for an argument of 4, which is SalesCalc.total's result, not this -1.
		return -1;
	}

	@Transactional
	public boolean post() {
		// SolutionPluginTest calls this inside a session with no open transaction and expects
		// true. It then expects the transaction to be gone.
		return ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession().existsTransaction();
	}
}
