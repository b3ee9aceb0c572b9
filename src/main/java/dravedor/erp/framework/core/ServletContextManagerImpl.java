/*
 * Holds the ServletContext given at construction and returns it unchanged; it cannot be replaced
 * afterwards.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

class ServletContextManagerImpl implements ServletContextManager {

	private final ServletContext servletContext;

	ServletContextManagerImpl(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}
}
