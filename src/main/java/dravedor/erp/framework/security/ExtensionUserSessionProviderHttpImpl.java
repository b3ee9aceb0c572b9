/*
 * Authenticates a request by a token. The token is read from the named request header, or from the
 * parameter of the same name when the header is blank. validateToken turns it into a user id, and
 * the token itself becomes the session id. When registerSession is set, lookups go through the
 * current data area's session manager, and each newly validated session is registered there.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaObjectContainer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 以HTTP请求中的令牌认证用户的扩展会话提供者：令牌取自请求头(其次是请求参数)，由validateToken校验并返回用户编号，
 * 会话编号即令牌
 */
public abstract class ExtensionUserSessionProviderHttpImpl implements ExtensionUserSessionProvider {

	private final String tokenName;

	private final boolean registerSession;

	/**
	 * @param tokenName 令牌的请求头(或参数)名
	 * @param registerSession 是否把校验通过的会话注册到当前数据区的会话管理器(之后按令牌直接找到，不再校验)
	 */
	public ExtensionUserSessionProviderHttpImpl(String tokenName, boolean registerSession) {
		this.tokenName = tokenName;
		this.registerSession = registerSession;
	}

	/**
	 * 校验令牌
	 *
	 * @return 令牌对应的用户编号，无效时返回null
	 */
	protected abstract String validateToken(String token);

	@Override
	public UserSession getCurrentUserSession() {
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request == null) {
			return null;
		}
		String token = request.getHeader(tokenName);
		if (StringUtils.isBlank(token)) {
			// A header that is blank but not missing still falls back to the parameter.
			token = request.getParameter(tokenName);
		}
		if (StringUtils.isBlank(token)) {
			return null;
		}
		if (registerSession) {
			// 已注册的会话直接返回，否则经扩展提供者(本方法所在对象)校验后注册
			return DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getSession(token);
		}
		return getUserSession(token);
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		if (StringUtils.isBlank(sessionId)) {
			return null;
		}
		// A null user id means the token is invalid, and no session is built.
		String userId = validateToken(sessionId);
		if (userId == null) {
			return null;
		}
		UserSession userSession = new UserSession(SessionType.User, userId);
		userSession.setUserSessionId(sessionId);
		// Only the user id is known from the token, so it is used as the user name as well.
		userSession.setUserName(userId);
		// Records the data area current during validation, so the session carries the area it was
		// created in.
		userSession.setProperty(DataAreaHelper.DATA_AREA_KEY, DataAreaHelper.getCurrentDataArea());
		if (registerSession) {
			DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(userSession);
		}
		return userSession;
	}
}
