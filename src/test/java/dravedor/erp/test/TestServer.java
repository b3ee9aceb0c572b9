/*
 * Builds a throwaway home directory for tests and starts ERPServer against it in container mode.
 * prepareHome copies Project/ into a new temp directory, lays each named /homes/ classpath
 * directory over it and points the g3.dir system property at it. The static home field it sets is
 * read by getHome, getContainerDir and the proxy context's getRealPath, so prepareHome must run
 * before them. servletContext returns a proxy that keeps attributes in memory and maps real paths
 * into the container directory.
 */
package dravedor.erp.test;

import dravedor.erp.framework.core.ERPServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;

/**
 * 测试用的数字域：在临时目录中建立数字域根目录(复制仓库的Project/，再覆盖src/test/resources/homes/下给定的目录)，
 * 以容器方式调用ERPServer.start
 */
public class TestServer {

	/**
	 * Null until prepareHome runs, then holds the most recent temp home, shared by every caller in
	 * the JVM.
	 */
	private static File home;

	public static File prepareHome(String... overlays) throws Exception {
		home = Files.createTempDirectory("dravedor-home").toFile();
		// The relative path resolves against the working directory, so Project/ must exist there.
		FileUtils.copyDirectory(new File("Project"), new File(home, "Project"));
		for (String overlay : overlays) {
			// Overlays are copied in argument order, so a later one overwrites same-named files of
			// an earlier one; a name missing from the classpath gives a null url and fails at
			// toURI.
			URL url = TestServer.class.getResource("/homes/" + overlay);
			FileUtils.copyDirectory(new File(url.toURI()), home);
		}
		System.setProperty("g3.dir", home.getAbsolutePath());
		return home;
	}

	/** 准备根目录并启动，返回是否启动成功 */
	public static boolean start(String... overlays) throws Exception {
		prepareHome(overlays);
		return ERPServer.start(servletContext());
	}

	public static File getHome() {
		return home;
	}

	public static File getContainerDir() {
		return new File(home, "Project/Server/DravedorERP");
	}

	/** 最简的ServletContext：真实路径指向容器目录，属性保存在内存 */
	public static ServletContext servletContext() {
		// A new map for each call, so every returned context has its own attributes.
		Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		return (ServletContext) Proxy.newProxyInstance(TestServer.class.getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getRealPath":
						// For example, getRealPath("/WEB-INF/config") gives
						// <home>/Project/Server/DravedorERP/WEB-INF/config.
						return new File(getContainerDir(), (String) args[0]).getAbsolutePath();
					case "getInitParameterNames":
						return Collections.emptyEnumeration();
					case "getAttributeNames":
						return Collections.enumeration(attributes.keySet());
					case "getContextPath":
						return "";
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					case "removeAttribute":
						attributes.remove(args[0]);
						return null;
					// hashCode and equals go by proxy identity, so the context behaves
					// consistently as a map key or set member.
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "TestServletContext";
					// Other methods return null, which for a primitive return type makes the proxy
					// call throw a NullPointerException when unboxed.
					default:
						return null;
					}
				});
	}
}
