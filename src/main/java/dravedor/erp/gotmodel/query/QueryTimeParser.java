/*
 * Turns short typed time text into a colon-separated string of zero-padded two-digit fields taken
 * from a Calendar, with "t" meaning now. A lazily created singleton from getTimeParser does the
 * work. parser validates the text and routes it by colons and digit count to one of three field
 * parsers; each sets fields on a current-time Calendar before formatTime renders it. Out-of-range
 * parts are clamped instead of rejected, and invalid text raises ERPException.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

/**
 * 查询时间解析类
 *
 */
public class QueryTimeParser {
	
	private static QueryTimeParser instance = null;
	
	private QueryTimeParser(){
	}
	
	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static QueryTimeParser getTimeParser(){
		if(instance == null){
			instance = new QueryTimeParser();
		}
		return instance;
	}

	/**
	 * 解析时间文本，非法时抛出异常
	 * 
	 * @param value
	 * @return
	 */
	public String parser(String value) {

		// value must be non-null; blank text is rejected here, but other surrounding spaces are
		// not trimmed and then fail the pattern check below.
		if (("").equals(value.trim())) {
			throw new ERPException("时间不允许为空！");
		}
		
		// 当前时间
		if ("t".equals(value)) {
			// Only the exact lowercase text t means the current time.
			Calendar time = Calendar.getInstance();
			return formatTime(time);
		}

		int length = value.length();
		// 被检验的值是否合法
		if (!isValidTimeText(value)) {
			throw new ERPException("无法解析为合适的时间：" + value);
		}
		// Colon text is padded to six digits first: 10:30:1 becomes 103001 and then 10:30:01.
		if (value.indexOf(":") != -1) {
			value = normalizeTimeString(value);
			return parseHourMinuteSecond(value);
		} else {
			if (length > 6) {
				throw new ERPException("无法解析为合适的时间：" + value);
			}
			// Digit count picks the parser: 1-2 digits give an hour, 3-4 an hour plus the next
			// pair, and 5-6 an hour plus two pairs; odd lengths get a leading zero.
			switch (length) {
			case 1:
				//时
				return parseHourOnly(value);
			case 2:
				//时
				return parseHourOnly(value);
			case 3:
				//时秒
				return parseHourSecond(value);
			case 4:
				//时秒
				return parseHourSecond(value);
			case 5:
				//时秒分
				return parseHourMinuteSecond(value);
			case 6:
				//时秒分
				return parseHourMinuteSecond(value);
			}
		}
		return currentTime();
	}

	/**
	 * 验证时间格式的合法性
	 * 
	 * @param value
	 * @return
	 */
	private boolean isValidTimeText(String value) {
		String patternNum = "\\d{1,6}"; // 1到6位的数字
		String patternTime = "\\d{1,2}:\\d{1,2}:\\d{1,2}"; // 包含有:的时间
		// String.matches needs the whole text to fit, either one to six bare digits or three
		// colon-separated groups of one or two digits.
		if (value.matches(patternNum) || value.matches(patternTime)) {
			return true;
		}
		return false;
	}

	private String currentTime() {
		Calendar time = Calendar.getInstance();
		return formatTime(time);
	}

	/**
	 * 仅针对小时的解析
	 * 
	 * @param value
	 * @return
	 */
	private String parseHourOnly(String value) {
		Calendar toTime = Calendar.getInstance();
		int hour = Integer.parseInt(value);
		// Hours outside 0..23 become 0, so 30 gives 00:00:00 and 7 gives 07:00:00.
		if(hour<=23&&hour>=0){
			toTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
		}
		else{
			toTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		toTime.set(Calendar.SECOND, 0);
		toTime.set(Calendar.MINUTE, 0);
		return formatTime(toTime);
	}

	/**
	 * 特别的，1230代表12时30秒；123代表01时23秒，补零处理
	 * 
	 * @param value
	 * @return
	 */
	private String parseHourSecond(String value) {
		Calendar toTime = Calendar.getInstance();

		// 123 is padded to 0123, giving 01:23:00, while 1230 gives 12:30:00.
		if (value.length() == 3) {
			value = "0" + value;
		}

		int hour = Integer.parseInt(value.substring(0, 2));
		int second = Integer.parseInt(value.substring(2, 4));

		if (hour <= 23 && hour >= 0)
			toTime.set(Calendar.HOUR_OF_DAY, hour);
		else
			toTime.set(Calendar.HOUR_OF_DAY, 0);

		// Values of 59 or more become 59, so 1275 gives 12:59:00.
		if (second < 59 && second >= 0)
			toTime.set(Calendar.SECOND, second);
		else
			toTime.set(Calendar.SECOND, 59);

		toTime.set(Calendar.MINUTE, 0);

		return formatTime(toTime);
	}

	/**
	 *  01 23 10 --> 01-> hour 23 -> second 10  ->minute
	 * @param value
	 * @return
	 */
	private String parseHourMinuteSecond(String value) {
		Calendar toTime = Calendar.getInstance();

		if (value.length() == 5) {
			value = "0" + value;
		}
		// The middle pair sets SECOND and the last pair MINUTE, and formatTime writes them back in
		// the same positions, so 012310 gives 01:23:10.
		int hour = Integer.parseInt(value.substring(0, 2));
		int second = Integer.parseInt(value.substring(2, 4));
		int minute = Integer.parseInt(value.substring(4, 6));

		if (hour <= 23 && hour >= 0)
			toTime.set(Calendar.HOUR_OF_DAY, hour);
		else
			toTime.set(Calendar.HOUR_OF_DAY, 0);

		if (second < 59 && second >= 0)
			toTime.set(Calendar.SECOND, second);
		else
			toTime.set(Calendar.SECOND, 59);

		if (minute < 59 && minute >= 0)
			toTime.set(Calendar.MINUTE, minute);
		else
			toTime.set(Calendar.MINUTE, 59);

		return formatTime(toTime);
	}

	/**
	 * 使时间格式化
	 * 
	 * @param time
	 * @return
	 */
	private String formatTime(Calendar time) {
		String content = "";

		// Each field is padded to two digits and written in the order hour, SECOND, MINUTE, joined
		// by colons.
		String hour = String.valueOf(time.get(Calendar.HOUR_OF_DAY)); 
		String second = String.valueOf(time.get(Calendar.SECOND));	
		String minute = String.valueOf(time.get(Calendar.MINUTE));  

		if (hour.length() == 1)
			content = content.concat("0" + hour + ":");
		else
			content = content.concat(hour + ":");

		if (second.length() == 1)
			content = content.concat("0" + second + ":");
		else
			content = content.concat(second + ":");

		if (minute.length() == 1)
			content = content.concat("0" + minute);
		else
			content = content.concat(minute);

		return content;
	}

	/**
	 * 将冒号分隔的各段补零后去掉冒号，如 10:30:1 -> 103001
	 * 
	 * @param value
	 * @return
	 */
	private String normalizeTimeString(String value) {
		// The split gives exactly three parts because isValidTimeText already required the h:m:s
		// pattern.
		String[] array = value.split(":");
		String hour = array[0];
		String min = array[1];
		String second = array[2];

		if (hour.length() == 1) {
			hour = "0" + hour;
		}

		if (min.length() == 1) {
			min = "0" + min;
		}

		if (second.length() == 1) {
			second = "0" + second;
		}

		return hour + min + second;
	}
}
