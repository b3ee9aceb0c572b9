/*
 * Sample class entity that SalesOrder.total refers to; total doubles its argument, so 4 gives 8.
 * newInstance returns the layered class for demo.sales.SalesCalc from the layer locator.
 */
package demo.sales.layers.app.classes;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.cls.DravedorClass;

/** 应用demo.sales被方法引用的Class实体(测试样例) */
public class SalesCalc extends DravedorClass {

	public static SalesCalc newInstance() {
		return (SalesCalc) ObjectContainer.newLayeredInstance(
				ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Class, "demo.sales.SalesCalc"));
	}

	public int total(int qty) {
		return qty * 2;
	}
}
