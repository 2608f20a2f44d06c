/*
 * Checks that getDiffDays counts calendar dates rather than elapsed time.
 */
package kd.scmc.ccm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {
	@Test
	void countsWholeCalendarDaysWhateverTheHours() {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.of(2026, 3, 31);
		Date lateThirtyDaysBack = Date.from(today.minusDays(30).atTime(23, 59).atZone(zone).toInstant());
		Date earlyToday = Date.from(today.atTime(0, 1).atZone(zone).toInstant());
		// From 23:59 thirty days back to 00:01 today only 29 days and 2 minutes pass, yet the
		// dates are 30 apart, so the result is 30.
		assertEquals(30, DateUtils.getDiffDays(lateThirtyDaysBack, earlyToday));
		// Midnight 31 days back gives 31.
		assertEquals(31, DateUtils.getDiffDays(Date.from(today.minusDays(31).atStartOfDay(zone).toInstant()), earlyToday));
	}
}
