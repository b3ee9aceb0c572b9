/*
 * Plugin aspects on SalesOrder. Before and after advice on confirm add trace entries around the
 * entry confirm writes itself. An override replaces price, so 3 yields 30 instead of 3.
 */
package demo.salesplus.layers.plg.classes;

import demo.sales.layers.app.classes.SalesOrder;
import dravedor.erp.framework.core.LayersTrace;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectAfter;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectBefore;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectOverride;
import dravedor.erp.gotmodel.cls.DravedorClass;

/** 插件demo.salesplus对SalesOrder的切面(测试样例) */
public class SalesOrderPlus extends DravedorClass {

	public static SalesOrderPlus newInstance() {
		// A plain constructor call, unlike the sample entities, which go through the layer
		// locator.
		return new SalesOrderPlus();
	}

	@SolutionPluginAspectBefore(entityClass = SalesOrder.class, methodName = "confirm")
	public void beforeConfirm(String no) {
		LayersTrace.add("before " + no);
	}

	@SolutionPluginAspectAfter(entityClass = SalesOrder.class, methodName = "confirm")
	public void afterConfirm(String no) {
		LayersTrace.add("after " + no);
	}

	@SolutionPluginAspectOverride(entityClass = SalesOrder.class, methodName = "price")
	public int price(int qty) {
		return qty * 10;
	}
}
