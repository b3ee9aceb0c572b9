/*
 * Maps each table field data type to the Java class that holds its values, which getJavaType
 * exposes.
 */
package dravedor.erp.gotmodel.datatype;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 表字段的数据类型及其Java属性类型(维度类型的Java类型为其DataType类，由层类定位得到)。
 */
public enum DravedorDataType {
	TypeString(String.class), TypeLong(long.class), TypeDecimal(BigDecimal.class), TypeDate(Date.class),
	TypeTime(Time.class), TypeDateTime(Timestamp.class), TypeBoolean(boolean.class), TypeEnum(int.class),
	/**
	 * TypeComponent has no Java class, so getJavaType returns null for it. TypeClob shares String
	 * with TypeString, and TypeEnum stores its value as int.
	 */
	TypeClob(String.class), TypeBlob(byte[].class), TypeComponent(null);

	private final Class<?> javaType;

	DravedorDataType(Class<?> javaType) {
		this.javaType = javaType;
	}

	public Class<?> getJavaType() {
		return javaType;
	}
}
