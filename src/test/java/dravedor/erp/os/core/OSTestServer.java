/*
 * Starts the ERP server for tests from a given overlay home, rewriting every NACOS_ADDR, OS_PORT
 * and DOMAIN_PORT in the copied Config.xml to the NacosStubServer's address and two free local
 * ports, and lets a test thread act inside an HTTP request that carries a token header. start must
 * run before the server is used; enterRequest binds only the calling thread, so each thread that
 * needs the token calls it itself.
 */
package dravedor.erp.os.core;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.test.TestServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import nacos.NacosStubServer;

import org.apache.commons.io.FileUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 以DravedorOS或数字域启动测试服务器：覆盖目录中Config.xml的NACOS_ADDR、OS_PORT、DOMAIN_PORT换成Nacos替身地址和本机空闲端口
 */
public final class OSTestServer {

	public static boolean start(String overlay, NacosStubServer nacos) throws Exception {
		// The Nacos client snapshot and log paths go to a fresh temp directory, set before
		// ERPServer.start so they are in place when the server starts.
		File nacosDir = Files.createTempDirectory("nacos-client").toFile();
		System.setProperty("JM.SNAPSHOT.PATH", nacosDir.getAbsolutePath());
		System.setProperty("JM.LOG.PATH", nacosDir.getAbsolutePath());
		TestServer.prepareHome(overlay);
		// This is the copy in the temp home made by prepareHome, so placeholders are replaced
		// there and the repository's Config.xml is left unchanged.
		File config = new File(TestServer.getContainerDir(), "WEB-INF/config/Config.xml");
		// String.replace swaps every occurrence, and OS_PORT and DOMAIN_PORT each get their own
		// freePort call.
		String text = FileUtils.readFileToString(config, StandardCharsets.UTF_8).replace("NACOS_ADDR", nacos.getServerAddr())
				.replace("OS_PORT", String.valueOf(freePort())).replace("DOMAIN_PORT", String.valueOf(freePort()));
		FileUtils.writeStringToFile(config, text, StandardCharsets.UTF_8);
		return ERPServer.start(TestServer.servletContext());
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; try-with-resources closes the socket
		// before the number is returned, so the server can bind that port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** 当前线程进入一个带请求头token的HTTP请求 */
	public static void enterRequest(String token) {
		// Dynamic proxy: getHeader("token") gives the token, any other header gives null, boolean
		// methods give false, int methods give 0 and everything else gives null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(OSTestServer.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if ("getHeader".equals(method.getName())) {
						return "token".equals(args[0]) ? token : null;
					}
					if (method.getReturnType() == boolean.class) {
						return false;
					}
					return method.getReturnType() == int.class ? 0 : null;
				});
		// Spring's RequestContextHolder keeps this per thread, so code reading the current request
		// sees this proxy only on the calling thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}
}
