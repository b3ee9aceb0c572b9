/*
 * Base sys-layer LyrItem record with one code field; the ent layer's subclass adds to its init.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** sys层的LyrItem表(测试样例) */
public class LyrItem extends DravedorRecord {
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
