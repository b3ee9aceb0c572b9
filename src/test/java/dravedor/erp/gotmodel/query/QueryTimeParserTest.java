/*
 * Checks that QueryTimeParser turns compact digit text or "h:m:s" text into "HH:mm:ss", and
 * rejects blank, non-numeric, over-long and two-part text with exact messages.
 */
package dravedor.erp.gotmodel.query;

import static org.junit.Assert.*;

import dravedor.erp.framework.exception.ERPException;

import org.junit.Test;

/** 时间文本解析：时、时秒、时秒分(注释所述顺序)，越界取0或59 */
public class QueryTimeParserTest {

	private final QueryTimeParser parser = QueryTimeParser.getTimeParser();

	@Test
	public void parsesTimeText() {
		assertEquals("09:00:00", parser.parser("9"));
		assertEquals("00:00:00", parser.parser("25"));
		// Trace: "123" splits into hour 1 and 23, giving "01:23:00". "1275" gives hour 12 and 75,
		// which is out of range and becomes 59. "25" as an hour is out of range and becomes 00.
		assertEquals("01:23:00", parser.parser("123"));
		assertEquals("12:59:00", parser.parser("1275"));
		assertEquals("01:23:09", parser.parser("12309"));
		assertEquals("10:03:05", parser.parser("10:3:5"));
		// For "t" only the shape of the result is checked, not its value.
		assertTrue(parser.parser("t").matches("\\d{2}:\\d{2}:\\d{2}"));
	}

	@Test
	public void rejectsEmptyAndBadText() {
		assertMessage("时间不允许为空！", " ");
		assertMessage("无法解析为合适的时间：ab", "ab");
		assertMessage("无法解析为合适的时间：1234567", "1234567");
		// The two-part colon form is refused, while the three-part form above is accepted.
		assertMessage("无法解析为合适的时间：10:30", "10:30");
	}

	private void assertMessage(String message, String text) {
		try {
			parser.parser(text);
			fail();
		} catch (ERPException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
