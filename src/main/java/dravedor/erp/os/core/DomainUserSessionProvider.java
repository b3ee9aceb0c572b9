/*
 * Resolves a request token to a user id, choosing the check by the environment role. On a Domain
 * node the token is sent over HTTP to the DravedorOS instance found through
 * DravedorOSNamingService, and the user id is read from the JSON reply. On a DravedorOS node the
 * token is looked up in the local "dynamic" UserSessionManager. Any other role yields null.
 */
package dravedor.erp.os.core;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment.Role;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

class DomainUserSessionProvider extends ExtensionUserSessionProviderHttpImpl
{
	public DomainUserSessionProvider()
	{
		super("token", true);
	}

	@Override
	protected String validateToken(String token)
	{
		if (ObjectContainer.getInstance(DravedorEnvironment.class).getRole() == Role.Domain)
		{
			return validateRemoteToken(token);
		}
		else if (ObjectContainer.getInstance(DravedorEnvironment.class).getRole() == Role.DravedorOS)
		{
			// The thread-local marker is keyed by this provider and the token. A repeat call for
			// the same token on the same thread returns null instead of looking the session up
			// again. The marker is set before getSession, so a nested call made during that lookup
			// also stops here.
			if (ThreadLocalManager.getProperty(String.format("%s@%s", this.toString(), token)) != null)
			{
				return null;
			}
			else
			{
				ThreadLocalManager.setProperty(String.format("%s@%s", this.toString(), token), new Object());

				UserSession session = ObjectContainer.getInstance(UserSessionManager.class, "dynamic").getSession(token);
				if (session == null)
				{
					return null;
				}
				else
				{
					return session.getUserId();
				}
			}
		}
		else
		{
			return null;
		}

	}

	private String validateRemoteToken(String token)
	{
		Optional<Map<String, String>> optional = ObjectContainer.getInstance(DravedorOSNamingService.class).getDravedorOS();
		if (!optional.isPresent())
		{
			throw new ERPException(ERPExceptionType.ERROR, "获取GongqiOS服务注册信息失败");
		}

		// Host and port come from the "ip" and "port" entries of the registered DravedorOS map.
		String validateUrl = String.format("http://%s:%s/DravedorERP/web/apps/dravedor.os.members/token/getUser", optional.get().get("ip"), optional.get().get("port"));

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", token);
		String responseText = null;
		try
		{
			responseText = HttpUtils.request(validateUrl, headers);
		}
		catch (IOException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("token校验错误：validateUrl=%s， token=%s", validateUrl, token), e);
		}

		JSONObject response = JSONObject.parseObject(responseText);
		// A reply with success true yields result.UserId. Any other reply is raised as an invalid
		// or expired token, carrying the server's message.
		if (response.getBooleanValue("success"))
		{
			JSONObject responseBody = response.getJSONObject("result");
			return responseBody.getString("UserId");
		}
		else
		{
			throw new ERPException(String.format("Token无效或已过期：%s, %s", token, response.getString("message")));
		}
	}
}
