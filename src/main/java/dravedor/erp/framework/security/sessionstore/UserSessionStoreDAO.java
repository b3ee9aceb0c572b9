/*
 * Persists sessions as JSON rows in SYS_UserSessionStore through the data session current for the
 * calling thread. Every public call goes through createQuery, which runs the create-table
 * statement once per data area and binds string parameters by position. Reads parse the Content
 * column back into UserSession objects, and writes run inside their own ttsbegin/ttscommit pair
 * with a rollback on failure. A current data session and data area must exist before any call.
 */
package dravedor.erp.framework.security.sessionstore;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * 会话存储表SYS_UserSessionStore的读写，在当前数据会话(ServiceDispatcher建立)中执行，会话以JSON保存
 */
public class UserSessionStoreDAO {

	/**
	 * The if-not-exists clause lets the statement run again without error when the table already
	 * exists.
	 */
	private static final String CREATE_TABLE = "create table if not exists SYS_UserSessionStore ("
			+ "SessionId varchar(100) not null primary key, UserId varchar(100), Content longtext not null)";

	/** 已建表的数据区 */
	private final Set<String> preparedDataAreas = ConcurrentHashMap.newKeySet();

	public UserSession queryUnique(String sessionId) {
		List<UserSession> list = query("select Content from SYS_UserSessionStore where SessionId=?", sessionId);
		// SessionId is the primary key, so at most one row matches; no row gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<UserSession> queryList() {
		return query("select Content from SYS_UserSessionStore");
	}

	public void insert(UserSession userSession) {
		execute("insert into SYS_UserSessionStore (SessionId, UserId, Content) values (?, ?, ?)",
				userSession.getUserSessionId(), userSession.getUserId(), JSON.toJSONString(userSession));
	}

	public void update(UserSession userSession) {
		execute("update SYS_UserSessionStore set UserId=?, Content=? where SessionId=?", userSession.getUserId(),
				JSON.toJSONString(userSession), userSession.getUserSessionId());
	}

	public void delete(String sessionId) {
		execute("delete from SYS_UserSessionStore where SessionId=?", sessionId);
	}

	private List<UserSession> query(String sql, String... params) {
		SQLQuery query = createQuery(sql, params);
		// Declaring the scalar makes each row come back as a single String, which the loop casts
		// directly.
		query.addScalar("Content", StandardBasicTypes.TEXT);
		List<UserSession> sessions = new ArrayList<UserSession>();
		for (Object content : query.list()) {
			sessions.add(JSON.parseObject((String) content, UserSession.class));
		}
		return sessions;
	}

	private void execute(String sql, String... params) {
		SQLQuery query = createQuery(sql, params);
		// Each write opens its own transaction level, so a failed update is rolled back before the
		// original exception is rethrown.
		DravedorSession.ttsbegin();
		try {
			query.executeUpdate();
			DravedorSession.ttscommit();
		} catch (RuntimeException e) {
			// Errors raised by the rollback are swallowed so they cannot replace the original
			// exception rethrown below.
			try {
				DravedorSession.ttsrollback();
			} catch (Exception rollbackNotify) {
				// 回滚通知，原异常继续抛出
			}
			throw e;
		}
	}

	private SQLQuery createQuery(String sql, String... params) {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		String dataArea = DataAreaHelper.getCurrentDataArea();
		if (!preparedDataAreas.contains(dataArea)) {
			// The data area is marked only after the create statement succeeds, so a failure makes
			// the next call try again.
			dravedorSession.getSQLQuery(CREATE_TABLE).executeUpdate();
			preparedDataAreas.add(dataArea);
		}
		SQLQuery query = dravedorSession.getSQLQuery(sql);
		for (int i = 0; i < params.length; i++) {
			// Parameters bind from index 0 in the order passed, which is why insert passes id,
			// user, content while update passes user, content, id to match its SQL.
			query.setString(i, params[i]);
		}
		return query;
	}
}
