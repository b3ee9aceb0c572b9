/*
 * Tests session handling and nested transactions on the default area. ttsbegin/ttscommit pairs
 * nest, and only the outermost commit makes rows visible. A rollback escapes as a notify
 * exception. Unbalanced or sessionless calls fail with specific messages, and a session recovers
 * after a failed commit. committedCodes reads through a second pooled connection, so it only sees
 * committed rows.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.*;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.layers.sys.tables.DataTestItem;
import dravedor.erp.test.TestServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DravedorSessionTest {

	static DravedorSessionFactory factory;

	@BeforeClass
	public static void start() throws Exception {
		// The server starts once for the whole class. DataTestItem is emptied in its own session,
		// so the empty-list check in the first test sees no rows left over from earlier runs.
		assertTrue(TestServer.start("data"));
		factory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		DravedorSessionTemplate.run(() -> DAOHelper.sqlExecuteUpdate("delete from DataTestItem"));
	}

	/** 用连接池的另一连接看到的已提交记录 */
	static List<String> committedCodes() {
		// The connection is taken from the pool rather than from the current session, so rows
		// still inside the session's open transaction stay invisible here.
		try (Connection c = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dat").getDataSource().getConnection()) {
			return DataAreaTest.query(c, "select Code from DataTestItem order by Code");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void insert(String code) {
		DAOHelper.batchInsertRecords(Arrays.asList(DataTestItem.of(code, 1, 1)));
	}

	@Test
	public void sessionsAndNestedTransactions() throws Exception {
		String outer = DravedorSessionTemplate.supply(() -> {
			DravedorSession session = factory.getCurrentDravedorSession();
			// Before ttsbegin the session has no connection id. After it, the id equals MySQL's
			// connection_id(), which shows that a connection is bound when the transaction begins.
			assertNull(session.acquireConnectionId());
			DravedorSession.ttsbegin();
			assertEquals(session.getSQLQuery("select connection_id()").uniqueResult().toString(), session.acquireConnectionId());
			insert("S1");
			DravedorSession.ttsbegin();
			insert("S2");
			// This inner commit only lowers the nesting level back to one, so S1 and S2 are still
			// uncommitted and the pooled reader sees nothing.
			DravedorSession.ttscommit();
			assertEquals(Arrays.asList(), committedCodes());
			// 嵌套的run使用自己的会话，结束后恢复外层会话
			DravedorSessionTemplate.run(() -> assertNotSame(session, factory.getCurrentDravedorSession()));
			assertSame(session, factory.getCurrentDravedorSession());
			// The outermost commit writes both inserts at once.
			DravedorSession.ttscommit();
			assertEquals(Arrays.asList("S1", "S2"), committedCodes());
			return session.getQuery("select count(*) from DataTestItem").uniqueResult().toString();
		});
		assertEquals("2", outer);
		// When supply returns, the thread has no current session and the factory's session map is
		// empty.
		assertNull(factory.getCurrentDravedorSession());
		assertTrue(factory.getSessionMap().isEmpty());
	}

	@Test
	public void rollbackAndUncommittedTransactionsFail() throws Exception {
		try {
			DravedorSessionTemplate.run(() -> {
				DravedorSession.ttsbegin();
				insert("R1");
				// ttsrollback throws TransactionRollbackNotifyException, which escapes run. The
				// catch then checks that R1 was never committed.
				DravedorSession.ttsrollback();
			});
			fail();
		} catch (TransactionRollbackNotifyException e) {
			assertFalse(committedCodes().contains("R1"));
		}
		try {
			DravedorSessionTemplate.run(() -> {
				DravedorSession.ttsbegin();
				insert("R2");
				DravedorSession.ttsbegin();
				// Two begins and only one commit leave one level open. Closing the session fails,
				// and the cause's message holds a trace of the ttsbegin and ttscommit calls,
				// including this test class.
				DravedorSession.ttscommit();
			});
			fail();
		} catch (ERPException e) {
			assertEquals("关闭Session前，仍存在未提交事务！", e.getMessage());
			String trace = e.getCause().getMessage();
			assertTrue(trace, trace.contains("ttsbegin") && trace.contains("ttscommit") && trace.contains("DravedorSessionTest"));
			assertFalse(committedCodes().contains("R2"));
		}
		try {
			// A commit with no matching begin is rejected at once.
			DravedorSessionTemplate.run(DravedorSession::ttscommit);
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().startsWith("提交事务的调用(ttscommit)违反设计规范"));
		}
		try {
			// Outside any run there is no session on the thread, so both tts calls and DAOHelper
			// queries fail.
			DravedorSession.ttsbegin();
			fail();
		} catch (ERPException e) {
			assertEquals("dravedorSession==null", e.getMessage());
		}
		try {
			DAOHelper.getUniqueResult("select count(*) from DataTestItem");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage().startsWith("当前线程没有打开的DravedorSession"));
		}
		// 提交失败(连接已断开)后仍可回滚，会话回到无事务状态
		DravedorSessionTemplate.run(() -> {
			DravedorSession session = factory.getCurrentDravedorSession();
			DravedorSession.ttsbegin();
			insert("K1");
			try (Connection c = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dat").getDataSource().getConnection();
					Statement s = c.createStatement()) {
				// KILL, issued from another connection, ends the server connection behind the
				// session, so the following commit fails. The rollback after it still throws the
				// notify exception, but it leaves the session with no open transaction.
				s.execute("KILL " + session.getSQLQuery("select connection_id()").uniqueResult());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			try {
				DravedorSession.ttscommit();
				fail();
			} catch (RuntimeException e) {
				// 提交失败
			}
			try {
				DravedorSession.ttsrollback();
				fail();
			} catch (TransactionRollbackNotifyException e) {
				assertFalse(session.existsTransaction());
			}
		});
	}
}
