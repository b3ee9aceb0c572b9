/*
 * Extends the sys LyrItem so that init first logs "ent.init" and then runs the base init.
 */
package dravedor.erp.layers.ent.tables;

import dravedor.erp.framework.core.LayersTrace;

/** ent层对LyrItem表的扩展(测试样例) */
public class LyrItem extends dravedor.erp.layers.sys.tables.LyrItem {

	@Override
	public void init() {
		LayersTrace.add("ent.init");
		super.init();
	}
}
