/*
 * Carries the newly registered user session as the event source, together with client details.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import java.util.Map;

/**
 * 登录用户的会话注册后发布的事件，事件源为该会话
 */
public class UserSessionCreatedEvent extends ApplicationEvent {

	/** 客户端信息(ComputerUserName、browserInfo等) */
	private final Map<String, String> clientInfo;

	public UserSessionCreatedEvent(UserSession userSession, Map<String, String> clientInfo) {
		super(userSession);
		this.clientInfo = clientInfo;
	}

	public UserSession getUserSession() {
		// Casts the source back; the constructor always sets it from a UserSession argument.
		return (UserSession) getSource();
	}

	public Map<String, String> getClientInfo() {
		return clientInfo;
	}
}
