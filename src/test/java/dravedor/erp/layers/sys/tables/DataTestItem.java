/*
 * Test table record with code, quantity and sequence. of builds unsaved items in memory. The
 * overridden doCloseFieldFormat sets loaded, so tests can tell records the database loaded from
 * those built by of.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

import java.math.BigDecimal;

/** 数据测试表：loaded标记记录由数据库加载(DravedorRecordInstantiator关闭了字段格式化) */
public class DataTestItem extends DravedorRecord {
	private String code;
	private BigDecimal qty;
	private long seq;
	/**
	 * Transient, so the flag is not serialized with the record.
	 */
	public transient boolean loaded;

	public static DataTestItem of(String code, int qty, long seq) {
		DataTestItem item = new DataTestItem();
		item.code = code;
		item.qty = BigDecimal.valueOf(qty);
		item.seq = seq;
		// Version -1 marks the item as not yet stored.
		item.setRecVersion(-1);
		return item;
	}

	@Override
	protected void doCloseFieldFormat() {
		super.doCloseFieldFormat();
		loaded = true;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}
}
