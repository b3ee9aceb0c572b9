package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** 应用层的临时表LyrNote(测试样例)：插件字段由调试模式的代理类增加 */
public class LyrNote extends DravedorRecord {
}
