/*
 * Runs the shared session-store cases against the "security-jdbc" configuration. stored() counts
 * rows in SYS_UserSessionStore for the id on the local MySQL test database.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.Assert.*;

import dravedor.erp.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;

public class UserSessionStoreJDBCTest extends UserSessionStoreCases {

	@BeforeClass
	public static void start() throws Exception {
		assertTrue(TestServer.start("security-jdbc"));
	}

	@Override
	protected boolean stored(String sessionId) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				PreparedStatement statement = connection.prepareStatement("select count(*) from SYS_UserSessionStore where SessionId=?")) {
			statement.setString(1, sessionId);
			try (ResultSet resultSet = statement.executeQuery()) {
				// A count(*) query always returns exactly one row, so next() is called without a
				// check. A count of 1 means stored, and 0 means removed.
				resultSet.next();
				return resultSet.getInt(1) == 1;
			}
		}
	}
}
