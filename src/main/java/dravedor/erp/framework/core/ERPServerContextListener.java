/*
 * Servlet container hook that starts ERPServer with the ServletContext when the web application is
 * deployed and stops it when the application is undeployed.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 容器启动入口：Web应用加载时启动数字域，卸载时关闭
 */
public class ERPServerContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ERPServer.start(event.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ERPServer.stop();
	}
}
