/*
 * Starts the layers home and loads demo.sales SalesOrder through the layer locator, then calls its
 * methods by reflection. It checks solution folders and the class loader, plugin advice before and
 * after unloading, the method reference to SalesCalc, and @Transactional on post.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.test.TestServer;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** 应用、插件：类装载、插件切面、方法引用、@Transactional、卸载 */
public class SolutionPluginTest {

	/**
	 * Looked up once; the same Class object is still used after the unload and reload in the
	 * plugin test.
	 */
	private static Class<?> orderClass;

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("layers"));
		orderClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Class, "demo.sales.SalesOrder");
	}

	/**
	 * Makes a fresh instance through newInstance on each call; a null parameterType selects the
	 * no-argument method.
	 */
	private static Object call(String method, Class<?> parameterType, Object arg) throws Exception {
		Object order = orderClass.getMethod("newInstance").invoke(null);
		return parameterType == null ? orderClass.getMethod(method).invoke(order) : orderClass.getMethod(method, parameterType).invoke(order, arg);
	}

	@Test
	public void solutionsAreResolvedWithTheirFolders() {
		SolutionLoaderManager manager = ObjectContainer.getInstance(SolutionLoaderManager.class);
		// Only demo.sales is listed as loaded, though the model dirs include the demo.salesplus
		// plugin folder.
		assertEquals(Arrays.asList("demo.sales"), manager.getLoadedSolutions());
		File layers = new File(TestServer.getHome(), "Project/Layers");
		assertEquals(Arrays.asList(new File(layers, "sys/model"), new File(layers, "app/demo.sales/model"),
				new File(layers, "plg/demo.salesplus/model")), manager.getModelDirs());
		// The layered class is loaded by an application class loader that knows its solution name.
		LayerAppClassLoader loader = (LayerAppClassLoader) orderClass.getClassLoader();
		assertEquals("demo.sales", loader.getSolutionName());
	}

	@Test
	public void pluginAdvicesRunUntilSolutionUnloaded() throws Exception {
		LayersTrace.events.clear();
		assertEquals("confirmed A1", call("confirm", String.class, "A1"));
		// before, confirm, after shows the advice wrapping confirm; price 3 gives 30 from the
		// override.
		assertEquals(Arrays.asList("before A1", "confirm A1", "after A1"), LayersTrace.events);
		assertEquals(30, call("price", int.class, 3));

		// After demo.sales is unloaded, confirm runs with no advice and price returns 3. Loading
		// it again brings back 30.
		ObjectContainer.getInstance(SolutionLoaderManager.class).unloadSolution("demo.sales");
		LayersTrace.events.clear();
		assertEquals("confirmed A2", call("confirm", String.class, "A2"));
		assertEquals(Arrays.asList("confirm A2"), LayersTrace.events);
		assertEquals(3, call("price", int.class, 3));
		ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolution("demo.sales");
		assertEquals(30, call("price", int.class, 3));
	}

	@Test
	public void methodReferenceRunsReferencedEntity() throws Exception {
		// 4 gives 8, SalesCalc.total's result, not the -1 in SalesOrder.
		assertEquals(8, call("total", int.class, 4));
	}

	@Test
	public void transactionalMethodRunsInsideTts() throws Exception {
		DravedorSessionFactory factory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		// The session starts with no transaction; post must see one open, and none may remain
		// after the call.
		factory.newDravedorSession();
		try {
			assertEquals(true, call("post", null, null));
			assertFalse(factory.getCurrentDravedorSession().existsTransaction());
		} finally {
			factory.closeCurrentDravedorSession();
		}
	}
}
