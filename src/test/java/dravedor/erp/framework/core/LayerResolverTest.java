/*
 * Resolves layer folders under a fresh temporary root, and checks the ordering and the rejection
 * rules for Layer.xml.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/** 层目录解析规则 */
public class LayerResolverTest {

	private File root;

	@Before
	public void createRoot() throws Exception {
		// A new directory per test keeps one test's layers out of another.
		root = Files.createTempDirectory("layers").toFile();
	}

	private void layer(String dir, String xml) throws Exception {
		// Writes dir/Layer.xml, creating the folder as needed.
		FileUtils.writeStringToFile(new File(root, dir + "/Layer.xml"), xml, StandardCharsets.UTF_8);
	}

	/**
	 * Passes only if resolveLayers throws an ERPException whose message contains the text; the
	 * message is also the assertion message.
	 */
	private void assertRejected(String message) throws Exception {
		try {
			new LayerResolver().resolveLayers(root.getAbsolutePath());
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void layersAreOrderedByLevelAndFoldersWithoutLayerXmlIgnored() throws Exception {
		layer("app", "<layer/>");
		layer("cus", "<layer level=\"8\"/>");
		layer("sys", "<layer name=\"sys\"/>");
		new File(root, "tmp").mkdirs();
		List<LayerDefination> layers = new LayerResolver().resolveLayers(root.getAbsolutePath());
		// sys, app without a level and cus at level 8 sort as sys, app, cus; tmp has no Layer.xml
		// and is skipped. app's lower layer is sys, and the top layer, cus, has NO_MORE_LAYER
		// above it.
		assertEquals("[sys, app, cus]", layers.toString());
		assertEquals("sys", layers.get(1).getLowerLayer());
		assertEquals(LayerConstants.NO_MORE_LAYER, layers.get(2).getUpperLayer());
	}

	@Test
	public void nonStandardLayerNeedsLevel() throws Exception {
		// cus without a level is rejected, while app without one was accepted above.
		layer("cus", "<layer/>");
		assertRejected("level");
	}

	@Test
	public void layerNameMustMatchFolder() throws Exception {
		// The name attribute obj does not match the folder sys.
		layer("sys", "<layer name=\"obj\"/>");
		assertRejected("层名obj无效");
	}

	@Test
	public void levelsMustBeUnique() throws Exception {
		layer("sys", "<layer/>");
		// sys without a level clashes with cus at level 0.
		layer("cus", "<layer level=\"0\"/>");
		assertRejected("级别0重复");
	}
}
