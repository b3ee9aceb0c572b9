/*
 * Per-request data-access context that lazily opens one Hibernate Session and one StatelessSession
 * from the current data area's session factory, and counts nested transaction demarcation on the
 * stateless one. The static ttsbegin, ttscommit and ttsrollback find the thread's current instance
 * through the session factory, record the call in the thread's DravedorSessionStackTrace, then
 * change ttsLevel and the shared Transaction together. Only the outermost begin opens a real
 * transaction, only the matching outermost commit commits it, and a rollback at any depth discards
 * it.
 */
package dravedor.erp.framework.data;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxyImpl;
import com.mysql.cj.jdbc.ConnectionImpl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;

import java.sql.Connection;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;

public abstract class DravedorSession {
	private String id;
	// 关联登录用户
	private String userSessionId;
	/**
	 * Key compared by getSession and getStatelessSession; it is package-private, so code in other
	 * packages cannot name it and gets a WARN ERPException instead of a Hibernate handle.
	 */
	final static String SESSION_KEY = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
	private Session hibernateSession;
	private StatelessSession hibernateStatelessSession;

	public String getUserSessionId() {
		return userSessionId;
	}

	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	private Transaction transaction = null;
	/**
	 * Nesting depth of ttsbegin calls; the code keeps ttsLevel > 0 exactly when transaction is
	 * non-null, and begin and commit reject any other pairing.
	 */
	private int ttsLevel = 0;

	protected DravedorSession() {

	}

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	/**
	 * <b>创建查询对象</b> 通过Hibernate的{@link StatelessSession#createQuery(String)}方法实现
	 *
	 * @param hql
	 *            Hibernate HQL
	 * @return {@link Query}
	 */
	public Query getQuery(String hql) {
		// Uses the stateless session, the same one beginTransaction opens its transaction on.
		return getStatelessSession(SESSION_KEY).createQuery(hql);
	}

	public SQLQuery getSQLQuery(String sql) {
		return getStatelessSession(SESSION_KEY).createSQLQuery(sql);
	}

	/*
	 * @param sessionKey
	 *            二次开发中Session对象的key。{@link #SESSION_KEY}
	 */
	protected Session getSession(String sessionKey) {
		if (SESSION_KEY.equals(sessionKey)) {
			return getHibernateSession();
		} else {
			throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的Session！");
		}
	}

	public StatelessSession getStatelessSession(String sessionKey) {
		if (SESSION_KEY.equals(sessionKey)) {
			return getHibernateStatelessSession();
		} else {
			throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的StatelessSession！");
		}
	}

	/**
	 * Opens the session on first use from the data area bound to the calling thread; synchronized
	 * so two concurrent first calls cannot open two sessions.
	 */
	protected synchronized Session getHibernateSession() {
		if (hibernateSession == null) {
			hibernateSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class)
					.openSession();
		}
		return hibernateSession;
	}

	protected synchronized StatelessSession getHibernateStatelessSession() {
		if (hibernateStatelessSession == null) {
			hibernateStatelessSession = DataAreaObjectContainer
					.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class).openStatelessSession();
		}
		return hibernateStatelessSession;
	}

	protected synchronized int getTTSLevel() {
		return ttsLevel;
	}

	protected Transaction getTransaction() {
		return transaction;
	}

	protected synchronized Transaction beginTransaction() {
		// Trace: the first ttsbegin sees 0 and null, opens a transaction and sets the level to 1;
		// a second sees 1 and non-null and only raises it to 2; a level without a transaction, or
		// the reverse, is rejected.
		if (ttsLevel == 0 && transaction == null) {
			// ttsbegin
			try {
				transaction = getHibernateStatelessSession().beginTransaction();
				// Raised only after beginTransaction returns, so a failed open leaves level 0 and
				// no transaction.
				++ttsLevel;
			} catch (Exception e) {
				throw new ERPException("开启事务失败", e);
			}
		} else if (ttsLevel > 0 && transaction != null) {
			// 加入已有事务，形成嵌套
			++ttsLevel;
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("开启新事务或加入已有事务的调用(ttsbegin)违反设计规范：ttsLevel=%s, %s", ttsLevel,
							(transaction == null) ? "tts=null" : "tts!=null"));
		}
		return transaction;
	}

	public synchronized String acquireConnectionId() {
		// The field is read directly; it is non-null here because a transaction exists only after
		// beginTransaction opened the stateless session. The Druid pool wrapper and its proxy are
		// unwrapped to reach the MySQL Connector/J connection, whose id is returned as text;
		// otherwise the result is null.
		if (existsTransaction() && hibernateStatelessSession instanceof SessionImplementor) {
			SessionImplementor sessionImplementor = (SessionImplementor) hibernateStatelessSession;
			Connection connection = sessionImplementor.getJDBCContext().connection();
			if (connection instanceof DruidPooledConnection) {
				connection = ((DruidPooledConnection) connection).getConnection();
				if (connection instanceof ConnectionProxyImpl) {
					connection = ((ConnectionProxyImpl) connection).getConnectionRaw();
				}
			}
			if (connection instanceof ConnectionImpl) {
				ConnectionImpl connectionImpl = (ConnectionImpl) connection;
				return Long.toString(connectionImpl.getId());
			}
		}
		return null;
	}

	protected synchronized Transaction commitTransaction() {
		Transaction t = null;
		// Only the outermost commit reaches the database: at level 2 a ttscommit just drops to 1
		// and returns null; at level 1 it commits, clears the transaction and returns it; at level
		// 0 it throws.
		if (ttsLevel == 1 && transaction != null) {
			t = transaction;
			transaction.commit();
			--ttsLevel;
			transaction = null;
		} else if (ttsLevel > 1 && transaction != null) {
			--ttsLevel;
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("提交事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", ttsLevel,
							(transaction == null) ? "tts=null" : "tts!=null"));
		}
		return t;
	}

	synchronized void close() {
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);
	}

	protected synchronized void rollbackTransaction() {
		// Rolls back from any depth and resets the level to 0, so any outer ttscommit that follows
		// is rejected.
		if (existsTransaction()) {
			transaction.rollback();
			ttsLevel = 0;
			transaction = null;
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("回滚事务的调用(ttsRollback)违反设计规范：ttsLevel=%s, %s", ttsLevel,
							(transaction == null) ? "tts=null" : "tts!=null"));
		}
	}

	public synchronized boolean existsTransaction() {
		return ttsLevel > 0 && transaction != null;
	}

	public static void ttsbegin() {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		// Records the level before the change; DravedorSessionStackTrace.toString relies on this
		// to print before-->after.
		DravedorSessionStackTrace.current().record("ttsbegin", dravedorSession.ttsLevel);
		dravedorSession.beginTransaction();
	}

	public static void ttscommit() {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		DravedorSessionStackTrace.current().record("ttscommit", dravedorSession.ttsLevel);
		dravedorSession.commitTransaction();
	}

	/**
	 * Unlike the other two, this never returns normally: even after a successful rollback it
	 * throws the notify exception.
	 */
	public static void ttsrollback() throws TransactionRollbackNotifyException {
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null) {
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		}
		DravedorSessionStackTrace.current().record("ttsrollback", dravedorSession.ttsLevel);
		dravedorSession.rollbackTransaction();
		// 事务回滚后通知抛出异常，停止后续的程序运行
		throw new TransactionRollbackNotifyException();
	}
}
