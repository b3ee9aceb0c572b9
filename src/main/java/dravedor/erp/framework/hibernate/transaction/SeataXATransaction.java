/*
 * Stores and reads the current thread's Seata global transaction id under a thread-local property
 * key.
 */
package dravedor.erp.framework.hibernate.transaction;

import dravedor.erp.framework.core.ThreadLocalManager;

/**
 * Seata全局事务：当前线程加入的全局事务XID(由请求头X-TX-XID传入，请求结束时随线程变量清除)
 */
public class SeataXATransaction {

	private static final String XID = "Dravedor_Seata_XID";

	public static void setXID(String xid) {
		ThreadLocalManager.setProperty(XID, xid);
	}

	public static String getXID() {
		return (String) ThreadLocalManager.getProperty(XID);
	}
}
