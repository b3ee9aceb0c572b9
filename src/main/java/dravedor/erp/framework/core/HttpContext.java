/*
 * Singleton access point for the current Spring-bound request and response, and for the HTTP
 * session. When there is no HTTP request, the session is taken from the current WebSocket endpoint
 * config. On the HTTP path, getSession also re-registers a UserSession stored in the session with
 * its data area's UserSessionManager whenever that manager no longer knows its id.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * HttpContext is the object through which you can access the current request and session.
 */
public final class HttpContext {

	/** 单例对象存储 */
	private static HttpContext instance = new HttpContext();

	private HttpContext() {
	}

	public static HttpContext current(){
		return instance;
	}
	
	/**
	 * 获取HttpServletRequest
	 * 
	 * @return
	 */
	public HttpServletRequest getRequest() {
		// The request attributes are bound to the current thread, so outside a request thread this
		// returns null.
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getRequest();
		}
		return null;
	}

	/**
	 * 获取HttpServletResponse
	 * 
	 * @return
	 */
	public HttpServletResponse getResponse() {
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getResponse();
		}
		return null;
	}

	/**
	 * Returns the session object of the current user. If the user session is not yet created, return null
	 * 
	 * @return The HttpSession object. If the user's session is not yet created, return null
	 */
	public synchronized HttpSession getSession() {
		// Both sources are read on each call, and the HTTP request takes precedence over the
		// WebSocket config.
		HttpServletRequest httpRequest = getRequest();
		EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();

		if (httpRequest != null) {

			// Passing false means looking up the session never creates one.
			HttpSession session = httpRequest.getSession(false);
			if (session != null) {
				Object obj = session.getAttribute(ThreadConstants.USER_SESSION);
				UserSession userSession = null;
				if (obj instanceof UserSession) {
					userSession = (UserSession) obj;
				}
				// 如果UserSession已经存在，但是会话管理器中没有，需要重新注册
				if (userSession != null) {
					// The data-area property selects which UserSessionManager instance is
					// consulted.
					String dataArea = userSession.getProperty("Dravedor_ERP_Data_Area");
					UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
					UserSession registerUserSession = userSessionManager.getSession(userSession.getUserSessionId());
					// Registration happens only when the manager has no session under this id.
					if (registerUserSession == null) {
						userSessionManager.registerNewSession(userSession);
					}
				}
			}

			return session;
		} else if (endpointConfig != null) {
			// On the WebSocket path the session is read from user properties under the HttpSession
			// class name, with no re-registration.
			return (HttpSession) endpointConfig.getUserProperties().get(HttpSession.class.getName());
		}

		return null;

	}

	/**
	 * 判断会话是否存在
	 * 
	 * @return 会话是否存在
	 */
	public boolean sessionExists() {
		return getSession() != null;
	}

	public HttpSession createSession() {
		// Existence is checked through getSession, so a session found on either path blocks
		// creation.
		if (sessionExists()) {
			throw new ERPException(ERPExceptionType.WARN, "HttpSession已经存在，不能重复创建！");
		}
		// true makes the container create a new session on the current HTTP request.
		return getRequest().getSession(true);
	}

}
