/*
 * Forces a session offline: it searches each data area's session manager for the given id, removes
 * the first match and logs the data area, session and user.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

/**
 * 用户会话服务
 */
public class UserSessionService {

	private static Logger log = Logger.getLogger(UserSessionService.class);

	/**
	 * 把会话从所属数据区的会话管理器中移出(强制下线)
	 *
	 * @return 是否找到并移出
	 */
	public boolean kickOffSession(String userSessionId) {
		// Areas are searched in the order the manager returns them, and the loop stops at the
		// first area holding the id, so the session is removed from one area at most.
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
			UserSession userSession = userSessionManager.getSession(userSessionId);
			if (userSession != null) {
				// The method returns true because the session was found, whatever removeSession
				// reports.
				userSessionManager.removeSession(userSession);
				log.info(String.format("用户会话已移出：dataArea=%s, sessionId=%s, userId=%s", dataArea.getName(), userSessionId,
						userSession.getUserId()));
				return true;
			}
		}
		return false;
	}
}
