package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** GOT测试表：订单(临时表，只用于类与实体的对应) */
public class GotOrder extends DravedorRecord {
}
