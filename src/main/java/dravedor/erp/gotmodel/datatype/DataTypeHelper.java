/*
 * Converts text into the Java value for a DravedorDataType. Empty text for a non-string type
 * returns the type's default or null, as emptyAsDefault chooses. Parse and range errors become a
 * WARN-level ERPException that quotes the original value.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 数据类型转换
 */
public class DataTypeHelper {

	/**
	 * 把文本转换为数据类型对应的值(String、Long、BigDecimal、Date、Time、Timestamp、Boolean、Integer)
	 *
	 * @param dataType 数据类型
	 * @param value 文本，日期时间为yyyy-MM-dd、HH:mm:ss、yyyy-MM-dd HH:mm:ss[.f]格式
	 * @param trim 是否先去掉首尾空格
	 * @param emptyAsDefault 空文本是否转换为类型的默认值(空串、0、空日期、false)，否则返回null
	 */
	public static Object cast(DravedorDataType dataType, String value, boolean trim, boolean emptyAsDefault) {
		// Null counts as empty, so the string and clob types return "" rather than null even
		// without emptyAsDefault.
		String text = value == null ? "" : (trim ? value.trim() : value);
		if (text.isEmpty() && dataType != DravedorDataType.TypeString && dataType != DravedorDataType.TypeClob) {
			return emptyAsDefault ? defaultValue(dataType) : null;
		}
		try {
			switch (dataType) {
			case TypeString:
			case TypeClob:
				return text;
			case TypeLong:
				// Parsing through BigDecimal accepts "12.0" and "1E3" (giving 1000), while
				// longValueExact throws ArithmeticException for "12.5" or values outside the long
				// range.
				return new BigDecimal(text).longValueExact();
			case TypeDecimal:
				return new BigDecimal(text);
			case TypeEnum:
				return new BigDecimal(text).intValueExact();
			case TypeBoolean:
				// Only "true" in any case or "1" is true; any other text, such as "yes", gives
				// false rather than an error.
				return "true".equalsIgnoreCase(text) || "1".equals(text);
			case TypeDate:
				// Keeps only the part before the first space, so a full date-time text also parses
				// as a date.
				return Date.valueOf(text.split(" ")[0]);
			case TypeTime:
				String time = text.contains(" ") ? text.substring(text.indexOf(' ') + 1) : text;
				// Drops a date part before the space and fractional seconds after the dot, because
				// Time.valueOf accepts only HH:mm:ss.
				return Time.valueOf(time.contains(".") ? time.substring(0, time.indexOf('.')) : time);
			case TypeDateTime:
				// A date-only text gets midnight appended, because Timestamp.valueOf needs a time
				// part.
				return Timestamp.valueOf(text.contains(" ") ? text : text + " 00:00:00");
			default:
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型不能由文本转换", dataType));
			}
		} catch (IllegalArgumentException | ArithmeticException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("值【%s】无法转换为%s类型", value, dataType), e);
		}
	}

	private static Object defaultValue(DravedorDataType dataType) {
		switch (dataType) {
		case TypeLong:
			return 0L;
		case TypeDecimal:
			return BigDecimal.ZERO;
		case TypeEnum:
			return 0;
		case TypeBoolean:
			return false;
		case TypeDate:
			return SysDateHelper.dateNull();
		case TypeTime:
			return SysTimeHelper.timeNull();
		case TypeDateTime:
			return SysDateTimeHelper.dateTimeNull();
		default:
			return null;
		}
	}
}
