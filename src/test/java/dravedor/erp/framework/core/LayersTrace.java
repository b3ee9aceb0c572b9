/*
 * Shared, synchronized list where sample layer classes, applications and plugins append trace
 * entries; it grows until a test clears it.
 */
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 层测试样例(层类、应用、插件)的调用记录，由Web应用类装载器装载，各层、各应用共用 */
public class LayersTrace {

	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void add(String event) {
		events.add(event);
	}
}
