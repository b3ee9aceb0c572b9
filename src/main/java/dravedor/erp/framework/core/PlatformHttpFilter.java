/*
 * Binds per-request thread state for HTTP requests: Spring request attributes and locale, the
 * current layer's context class loader, and a Seata global transaction XID when the X-TX-XID
 * header is present. Every request is checked against the license before the chain runs, and a
 * failed check gets a 403 carrying the exception message. Cleanup runs in finally. For async
 * requests it is split, so the pooled thread is cleared at once while request completion waits for
 * the async listener.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.hibernate.transaction.SeataXATransaction;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.util.ClassUtils;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 为请求线程设置请求属性、Locale及ClassLoader，并在请求结束后清理本地线程变量的过滤器
 */
public class PlatformHttpFilter implements Filter {
	private static Logger log = Logger.getLogger(PlatformHttpFilter.class);
	/**
	 * 请求属性中保存本过滤器创建的ServletRequestAttributes的键
	 */
	private static final String REQUEST_ATTRIBUTES_KEY = PlatformHttpFilter.class.getName() + ".REQUEST_ATTRIBUTES";

	public void destroy() {}

	/**
	 * Non-HTTP requests pass through with no thread state set and no cleanup.
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			final HttpServletRequest httpRequest = (HttpServletRequest) request;
			final HttpServletResponse httpResponse = (HttpServletResponse) response;
			try {
				final ServletRequestAttributes attributes = new ServletRequestAttributes(httpRequest, httpResponse);
				// Kept on the request so that cleanupRequest can still find and complete these
				// attributes when it runs from an async callback on a thread where
				// RequestContextHolder holds nothing.
				request.setAttribute(REQUEST_ATTRIBUTES_KEY, attributes);
				LocaleContextHolder.setLocale(request.getLocale());
				RequestContextHolder.setRequestAttributes(attributes);
				Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
				if (StringUtils.isNotBlank(httpRequest.getHeader("X-TX-XID"))) { // 传递Seata全局事务XID
					SeataXATransaction.setXID(httpRequest.getHeader("X-TX-XID"));
				}
				try { // 每个请求校验许可，不通过时拒绝该请求
					LicenseManager.validate();
				} catch (ERPException e) {
					httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
					httpResponse.setContentType("text/plain;charset=UTF-8");
					httpResponse.getWriter().write(e.getMessage());
					// Returning skips the chain, but the finally block below still saves the
					// session and clears thread state.
					return;
				}
				chain.doFilter(request, response);
			} finally {
				// Once async processing has started the request outlives this thread, so
				// completion, error and timeout each call cleanupRequest later.
				if (httpRequest.isAsyncSupported() && httpRequest.isAsyncStarted()) {
					httpRequest.getAsyncContext().addListener(new AsyncListener() {
						@Override
						public void onTimeout(AsyncEvent event) throws IOException {
							cleanupRequest(httpRequest, httpResponse);
						}

						@Override
						public void onStartAsync(AsyncEvent event) throws IOException {}

						@Override
						public void onError(AsyncEvent event) throws IOException {
							cleanupRequest(httpRequest, httpResponse);
						}

						@Override
						public void onComplete(AsyncEvent event) throws IOException {
							cleanupRequest(httpRequest, httpResponse);
						}
					}, httpRequest, httpResponse);
					// 请求线程归还线程池前保存会话并清理本线程的变量，请求属性在异步完成时结束
					if (UserSession.current() != null) {
						DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).updateSession(UserSession.current());
					}
					LocaleContextHolder.resetLocaleContext();
					RequestContextHolder.resetRequestAttributes();
					ThreadLocalManager.clear();
					// The thread is left with a null loader rather than any loader it had before,
					// as in cleanupRequest.
					Thread.currentThread().setContextClassLoader(null);
				} else {
					cleanupRequest(httpRequest, httpResponse);
				}
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * The session is saved first, before the thread-local state is cleared at the end. For async
	 * requests this means it is saved on the original thread and again here.
	 */
	private void cleanupRequest(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {
		if (UserSession.current() != null) {
			DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).updateSession(UserSession.current()); // 更新当前会话
		}
		ServletRequestAttributes attributes = null;
		// The attributes stored on the request take precedence, with the thread-bound ones as a
		// fallback, so completion works on the request thread and on an async callback thread.
		Object reqAttr = httpRequest.getAttribute(REQUEST_ATTRIBUTES_KEY);
		if (reqAttr instanceof ServletRequestAttributes) {
			attributes = (ServletRequestAttributes) reqAttr;
		}
		RequestAttributes threadAttributes = RequestContextHolder.getRequestAttributes();
		// Locale and request attributes are reset only when this thread has attributes bound,
		// which is not so for a thread already reset in the async branch of doFilter.
		if (threadAttributes != null) {
			LocaleContextHolder.resetLocaleContext();
			RequestContextHolder.resetRequestAttributes();
			if (attributes == null && threadAttributes instanceof ServletRequestAttributes) {
				attributes = (ServletRequestAttributes) threadAttributes;
			}
		}
		if (attributes != null) {
			// requestCompleted runs Spring's request destruction callbacks and writes back
			// accessed session attributes, which is why it waits until the request has actually
			// finished.
			attributes.requestCompleted();
		}
		ThreadLocalManager.clear();
		Thread.currentThread().setContextClassLoader(null);
	}

	public void init(FilterConfig filterConfig) throws ServletException {}
}
