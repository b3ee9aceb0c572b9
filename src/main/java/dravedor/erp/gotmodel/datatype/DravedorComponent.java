/*
 * Empty serializable base type for dimension value classes; it adds no state or behavior.
 */
package dravedor.erp.gotmodel.datatype;

import java.io.Serializable;

/**
 * 维度(组件)DataType类的基类：datatypes.DataType_名称 类以各维度项为属性(get维度项/set维度项)。
 */
public abstract class DravedorComponent implements Serializable {
	private static final long serialVersionUID = 1L;
}
