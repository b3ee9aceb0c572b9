/*
 * Builds an annotation-configured Spring web context bound to the container's ServletContext,
 * refreshes it and publishes it under Spring's root-context attribute so Spring web components can
 * find it. destroy removes the attribute and closes the context. The context field is the only
 * state linking the two calls, so destroy does nothing unless initialize ran first.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;

import javax.servlet.ServletContext;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * 启动时创建Spring根Web上下文并放入ServletContext，关闭时销毁
 */
public class WebManagerImpl implements WebManager {

	private AnnotationConfigWebApplicationContext applicationContext;

	@Override
	public void initialize() {
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
		applicationContext = new AnnotationConfigWebApplicationContext();
		applicationContext.setServletContext(servletContext);
		// The calling thread's context class loader is used, so Spring can load classes visible to
		// it and not only to this class's loader.
		applicationContext.setClassLoader(Thread.currentThread().getContextClassLoader());
		applicationContext.refresh();
		// The context is published only after refresh, so readers of the attribute never get one
		// that has not started.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, applicationContext);
	}

	@Override
	public void destroy() {
		if (applicationContext != null) {
			applicationContext.getServletContext().removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			applicationContext.close();
			// Clearing the field makes a second destroy call do nothing.
			applicationContext = null;
		}
	}
}
