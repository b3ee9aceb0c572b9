/*
 * Exposes the container's ServletContext to code that needs web application resources.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

/**
 * 保存容器的ServletContext
 */
public interface ServletContextManager {

	ServletContext getServletContext();
}
