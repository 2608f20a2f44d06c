package kd.scmc.ccm.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

	private DateUtils() {
	}

	/**
	 * Whole calendar days from {@code from} to {@code to} in the system zone; the time of day is
	 * ignored. Negative when {@code to} is the earlier date.
	 */
	public static int getDiffDays(Date from, Date to) {
		return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
	}

	private static LocalDate toLocalDate(Date date) {
		// getTime() rather than toInstant(): java.sql.Date does not support toInstant().
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
