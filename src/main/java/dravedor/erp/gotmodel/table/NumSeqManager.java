/*
 * Issues and takes back formatted numbers for named rules. Both public pairs reduce to fetch or
 * release, given a field-lookup function: a record's getFieldValue, or a Map lookup through
 * findKey. Both run inside inTransaction, which creates the two tables once per instance and
 * commits or rolls back its own stateless session. Each operation first locks the rule row, so
 * callers of the same rule wait for each other. resolve expands {field} tokens and splits the
 * format around the # run, both to build a number and to parse one back.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * 编号管理(每个数据区一个实例)：编号规则与当前序号保存在该数据区的数据库中。<br/>
 * SysNumSeq(NumSeqId编号规则, Format格式, NextNum下一序号)；SysNumSeqFree保存已释放待重用的序号。<br/>
 * 格式中连续的#为补零的序号(无#时序号接在末尾)，{字段名}取记录(或Map)的字段值，如 SO{Company}-#####。<br/>
 * 取号、释放在独立的短事务中完成，不受调用方事务的影响。
 */
public class NumSeqManager {

	/**
	 * Captures the name inside {...}; names cannot contain a closing brace.
	 */
	private static final Pattern FIELD_TOKEN = Pattern.compile("\\{([^}]+)\\}");
	/**
	 * Only the first # run found by resolve is the number slot; any later # stay literal.
	 */
	private static final Pattern NUMBER_RUN = Pattern.compile("#+");

	/**
	 * Volatile so other threads see the flag once the tables exist; two threads may still both run
	 * the DDL, which create table if not exists turns into a no-op.
	 */
	private volatile boolean tablesReady;

	/** 按记录字段值生成下一个编号 */
	public String fetchNextNumSeq(String numSeqId, DravedorRecord record) {
		return fetch(numSeqId, name -> record == null ? null : record.getFieldValue(name));
	}

	/** 按Map中的字段值生成下一个编号 */
	public String fetchNextNumSeq(String numSeqId, Map<String, Object> map) {
		return fetch(numSeqId, name -> mapValue(map, name));
	}

	/** 释放按记录生成的编号，供下次取号重用 */
	public void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId) {
		release(numSeqId, name -> record == null ? null : record.getFieldValue(name), releaseId);
	}

	/** 释放按Map生成的编号，供下次取号重用 */
	public void releaseNumSeq(String numSeqId, Map<String, Object> map, String releaseId) {
		release(numSeqId, name -> mapValue(map, name), releaseId);
	}

	private String fetch(String numSeqId, Function<String, Object> fields) {
		return inTransaction(session -> {
			// The row lock is taken before reading the free list, so two fetches of one rule
			// cannot take the same freed number.
			Object[] seq = lockNumSeq(session, numSeqId);
			Number free = (Number) session.createSQLQuery("select min(SeqNum) from SysNumSeqFree where NumSeqId=:id")
					.setParameter("id", numSeqId).uniqueResult();
			long num;
			// The smallest released number is reused first and NextNum is left alone; NextNum is
			// consumed and incremented only when the free list is empty.
			if (free != null) {
				num = free.longValue();
				session.createSQLQuery("delete from SysNumSeqFree where NumSeqId=:id and SeqNum=:num")
						.setParameter("id", numSeqId).setParameter("num", num).executeUpdate();
			} else {
				num = ((Number) seq[1]).longValue();
				session.createSQLQuery("update SysNumSeq set NextNum=NextNum+1 where NumSeqId=:id")
						.setParameter("id", numSeqId).executeUpdate();
			}
			// If formatting throws, for example when the number outgrows the # width, the rollback
			// undoes the increment or delete, so no number is lost.
			return format(numSeqId, (String) seq[0], num, fields);
		});
	}

	private void release(String numSeqId, Function<String, Object> fields, String releaseId) {
		inTransaction(session -> {
			Object[] seq = lockNumSeq(session, numSeqId);
			// The prefix and suffix come from the current field values, so releaseId must be
			// released with the same field values it was fetched with.
			String[] parts = resolve((String) seq[0], fields);
			// Example: format SO{Company}-##### with Company A1 gives prefix "SOA1-" and an empty
			// suffix; releaseId "SOA1-00042" leaves middle "00042".
			String middle = releaseId.startsWith(parts[0]) && releaseId.endsWith(parts[1])
					&& releaseId.length() > parts[0].length() + parts[1].length()
					? releaseId.substring(parts[0].length(), releaseId.length() - parts[1].length()) : "";
			// The middle must be all digits and below NextNum, i.e. already issued; "00042" parses
			// to 42, which passes when NextNum is 43 or more.
			if (!middle.matches("[0-9]+") || Long.parseLong(middle) >= ((Number) seq[1]).longValue()) {
				throw new ERPException(ERPExceptionType.WARN, String.format("编号【%s】不是编号规则【%s】已生成的编号", releaseId, numSeqId));
			}
			// insert ignore (MySQL syntax) plus the (NumSeqId, SeqNum) primary key make releasing
			// the same number twice a no-op.
			session.createSQLQuery("insert ignore into SysNumSeqFree(NumSeqId, SeqNum) values(:id, :num)")
					.setParameter("id", numSeqId).setParameter("num", Long.parseLong(middle)).executeUpdate();
			return null;
		});
	}

	/** 锁定编号规则行，返回[格式, 下一序号] */
	private Object[] lockNumSeq(StatelessSession session, String numSeqId) {
		// select ... for update holds the row lock until inTransaction commits or rolls back.
		Object[] seq = (Object[]) session.createSQLQuery("select Format, NextNum from SysNumSeq where NumSeqId=:id for update")
				.setParameter("id", numSeqId).uniqueResult();
		if (seq == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("编号规则【%s】不存在", numSeqId));
		}
		return seq;
	}

	private String format(String numSeqId, String format, long num, Function<String, Object> fields) {
		String[] parts = resolve(format, fields);
		String number = Long.toString(num);
		// A width of 0 means the format had no #, so the number is appended unpadded and never
		// counts as used up.
		int width = Integer.parseInt(parts[2]);
		// With width 5, 42 becomes "00042"; 100000 has six digits and throws.
		if (width > 0 && number.length() > width) {
			throw new ERPException(ERPExceptionType.WARN, String.format("编号规则【%s】的编号已用尽", numSeqId));
		}
		return parts[0] + StringUtils.leftPad(number, width, '0') + parts[1];
	}

	/** 格式中的字段取值后拆分为[序号前部分, 序号后部分, 序号位数] */
	private static String[] resolve(String format, Function<String, Object> fields) {
		StringBuffer text = new StringBuffer();
		Matcher matcher = FIELD_TOKEN.matcher(format);
		while (matcher.find()) {
			Object value = fields.apply(matcher.group(1));
			// quoteReplacement keeps $ and \ in field values literal; a missing field becomes an
			// empty string.
			matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(text);
		Matcher run = NUMBER_RUN.matcher(text);
		// With no # the whole text is the prefix and the width is "0", placing the number at the
		// end.
		if (!run.find()) {
			return new String[] { text.toString(), "", "0" };
		}
		return new String[] { text.substring(0, run.start()), text.substring(run.end()), Integer.toString(run.end() - run.start()) };
	}

	private static Object mapValue(Map<String, Object> map, String name) {
		// Map keys are matched the same first-letter-insensitive way as in cast.
		String key = map == null ? null : DravedorRecord.findKey(map, name);
		return key == null ? null : map.get(key);
	}

	/** 在当前数据区独立的会话和事务中执行 */
	private <T> T inTransaction(Function<StatelessSession, T> work) {
		// A fresh stateless session from the current data area's factory, so the work commits
		// apart from any caller transaction.
		StatelessSession session = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class)
				.openStatelessSession();
		try {
			if (!tablesReady) {
				session.createSQLQuery("create table if not exists SysNumSeq(NumSeqId varchar(60) not null primary key, "
						+ "Format varchar(100) not null, NextNum bigint not null default 1)").executeUpdate();
				session.createSQLQuery("create table if not exists SysNumSeqFree(NumSeqId varchar(60) not null, "
						+ "SeqNum bigint not null, primary key(NumSeqId, SeqNum))").executeUpdate();
				tablesReady = true;
			}
			// The table creation above runs before this transaction begins.
			Transaction transaction = session.beginTransaction();
			try {
				T result = work.apply(session);
				transaction.commit();
				return result;
			} catch (RuntimeException e) {
				// Only a RuntimeException triggers rollback before it is rethrown; the finally
				// block closes the session in every case.
				transaction.rollback();
				throw e;
			}
		} finally {
			session.close();
		}
	}
}
