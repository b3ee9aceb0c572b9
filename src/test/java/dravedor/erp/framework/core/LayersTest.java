/*
 * Starts one server for the class, with Config.xml switched to debug. It checks the layer chain,
 * the ent layer class lifecycle, that table classes resolve from the highest layer and are
 * enhanced, and that a debug proxy gains a getter when a plugin field is loaded.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.test.TestServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 层链、各层Layer类的生命周期、按层定位(并增强)的表类 */
public class LayersTest {

	@BeforeClass
	public static void start() throws Exception {
		// 调试模式：应用层表的插件字段由运行时生成的代理类增加
		File config = new File(TestServer.prepareHome("layers"), "Project/Server/DravedorERP/WEB-INF/config/Config.xml");
		// Plain text replace; Config.xml is written back unchanged if it does not contain
		// debug">false exactly.
		FileUtils.write(config, FileUtils.readFileToString(config, "UTF-8").replace("debug\">false", "debug\">true"), "UTF-8");
		assertTrue(ERPServer.start(TestServer.servletContext()));
	}

	@AfterClass
	public static void stop() {
		ERPServer.stop();
		// ent.init entries come from record init calls, so they are filtered out. registerObjects,
		// initialize and destroy must then appear once each, in that order.
		assertEquals(Arrays.asList("ent.registerObjects", "ent.initialize", "ent.destroy"),
				LayersTrace.events.stream().filter(e -> e.startsWith("ent.") && !e.equals("ent.init")).collect(Collectors.toList()));
	}

	@Test
	public void layersFormChainWithLayerClasses() {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Five layers from sys to ext; the current layer is the top one.
		assertEquals("[sys, ent, app, plg, ext]", manager.getLayers().toString());
		assertEquals("ext", manager.getCurrentLayer().getLayerName());
		LayerDefination ent = manager.getLayer("ent");
		assertEquals("sys", ent.getLowerLayer());
		assertEquals("app", ent.getUpperLayer());
		assertEquals(LayerConstants.NO_MORE_LAYER, manager.getLayer("sys").getLowerLayer());
		assertEquals(new File(TestServer.getHome(), "Project/Layers/ent").getAbsolutePath(), ent.getLayerDir());
		// The first two trace entries are ent's registerObjects, then initialize.
		assertEquals(Arrays.asList("ent.registerObjects", "ent.initialize"), LayersTrace.events.subList(0, 2));
	}

	@Test
	public void tableClassComesFromHighestLayerEnhanced() throws Exception {
		LayerClassLocator locator = ObjectContainer.getInstance(LayerClassLocator.class);
		// Looked up by id, LyrItem is an enhanced subclass of the ent layer's LyrItem. The same
		// class comes back for the sys class name and through getLayerClassById.
		Class<?> byName = locator.getLayerClass(LayerClassType.Table, "LyrItem");
		assertTrue(DravedorRecordEnhancer.isEnhanced(byName));
		assertSame(dravedor.erp.layers.ent.tables.LyrItem.class, byName.getSuperclass());
		assertSame(byName, locator.getLayerClass("dravedor.erp.layers.sys.tables.LyrItem"));
		assertSame(byName, locator.getLayerClassById("LyrItem"));

		// Keeps each event's simple class name with DravedorRecord and Event removed; these must
		// match the names asserted at the end.
		List<String> events = new java.util.ArrayList<String>();
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<ApplicationEvent>() {
			public void onApplicationEvent(ApplicationEvent event) {
				// Only events from sys LyrItem records are kept; the enhanced class is a subclass,
				// so its events pass.
				if (event.getSource() instanceof dravedor.erp.layers.sys.tables.LyrItem) {
					events.add(event.getClass().getSimpleName().replace("DravedorRecord", "").replace("Event", ""));
				}
			}
		});
		DravedorRecord item = (DravedorRecord) ObjectContainer.newLayeredInstance(byName);
		// Index of the next trace entry, so the check below reads exactly what init added.
		int traced = LayersTrace.events.size();
		item.init();
		assertEquals("ent.init", LayersTrace.events.get(traced));
		item.setFieldValue("Code", "L-1");
		DravedorSessionFactory factory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		// insert, update and delete run inside a session with an open tts. The finally closes the
		// session even if a call fails.
		factory.newDravedorSession();
		try {
			DravedorSession.ttsbegin();
			item.insert();
			item.update();
			item.delete();
			DravedorSession.ttscommit();
		} finally {
			factory.closeCurrentDravedorSession();
		}
		assertEquals(Arrays.asList("BeforeInit", "AfterInit", "BeforeInsert", "AfterInsert", "BeforeUpdate", "AfterUpdate",
				"BeforeDelete", "AfterDelete"), events);
	}

	@Test
	public void debugProxyIsRebuiltFromTheTableClassWhenAPluginFieldIsAdded() throws Exception {
		// LyrNote has no higher-layer class, so its proxy extends the sys table class directly.
		Class<?> proxy = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, "LyrNote");
		assertSame(dravedor.erp.layers.sys.tables.LyrNote.class, proxy.getSuperclass());
		proxy.getMethod("getText");
		// 插件增加字段后缓存的代理类缺少其getter：由表类重新生成代理类
		File model = new File(TestServer.getHome(), "Temp/plugin-model/LyrNote.xml");
		// Copies the sys model to Temp/plugin-model with an extra Memo string field, created by
		// layer plg, before the closing tag.
		FileUtils.write(model, FileUtils.readFileToString(new File(TestServer.getHome(), "Project/Layers/sys/model/LyrNote.xml"), "UTF-8")
				.replace("</GOT_Table>", "<TableFieldString id=\"LyrNote.Memo\" name=\"Memo\" createdLayer=\"plg\"/></GOT_Table>"), "UTF-8");
		// Loading the extended model into sys makes the cached proxy lack getMemo. A new instance
		// from the same proxy must then have getMemo and still extend sys LyrNote, or getMethod
		// throws NoSuchMethodException.
		ObjectContainer.getInstance(GOTManager.class).loadModel(model.getParentFile(), "sys", null);
		Object note = ObjectContainer.newLayeredInstance(proxy);
		assertSame(dravedor.erp.layers.sys.tables.LyrNote.class, note.getClass().getSuperclass());
		note.getClass().getMethod("getMemo");
	}
}
