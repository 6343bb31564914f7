/*
 * Stateless formatting helpers. unitIndex picks a unit by dividing by 1024 repeatedly, scaled
 * divides by the matching power, and each format method chooses its decimals; formatBytesPerSecond
 * reuses formatBytesHuman.
 */
package com.ibm.cic.common.downloads;

/**
 * Formats byte counts, transfer rates and time spans for progress and status messages.
 * Sizes use binary units (1 KB = 1024 bytes).
 */
public class FormatUtil {

	/**
	 * Entry i is the unit for 1024^i bytes; unitIndex stops at the last entry.
	 */
	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private static final long UNIT = 1024;

	private FormatUtil() {
		// static methods only
	}

	/**
	 * Returns the given byte count in the largest unit that keeps the value at 1 or more, with two
	 * decimals, e.g. "512 bytes", "1.50 KB", "3.25 GB".
	 * 
	 * @param bytes the byte count
	 * @return the formatted size
	 */
	public static String formatBytes(long bytes) {
		int unit = unitIndex(bytes);
		if (unit == 0) {
			// Values below 1024 in magnitude, including zero and small negatives, are shown as
			// whole bytes without decimals.
			return bytes + " " + UNITS[0]; //$NON-NLS-1$
		}
		// String.format uses the default locale, so the decimal separator follows it.
		return String.format("%.2f %s", scaled(bytes, unit), UNITS[unit]); //$NON-NLS-1$
	}

	/**
	 * Returns the given byte count in the largest unit that keeps the value at 1 or more, with at
	 * most three significant digits, e.g. "512 bytes", "1.5 KB", "15.3 MB", "153 MB".
	 * 
	 * @param bytes the byte count
	 * @return the formatted size
	 */
	public static String formatBytesHuman(long bytes) {
		int unit = unitIndex(bytes);
		if (unit == 0) {
			return bytes + " " + UNITS[0]; //$NON-NLS-1$
		}
		double value = scaled(bytes, unit);
		String number;
		// For example, 15990 bytes gives unit 1 and a value of 15.615…, which falls in the
		// one-decimal band as "15.6 KB".
		if (value >= 100) {
			number = String.format("%.0f", value); //$NON-NLS-1$
		} else if (value >= 10) {
			number = String.format("%.1f", value); //$NON-NLS-1$
		} else {
			number = String.format("%.2f", value); //$NON-NLS-1$
		}
		return number + ' ' + UNITS[unit];
	}

	/**
	 * Returns a transfer rate as a human-readable size per second, e.g. "1.25 MB/s".
	 * 
	 * @param bytesPerSecond the rate in bytes per second
	 * @return the formatted rate
	 */
	public static String formatBytesPerSecond(long bytesPerSecond) {
		return formatBytesHuman(bytesPerSecond) + "/s"; //$NON-NLS-1$
	}

	/**
	 * Returns a time span as "m:ss", or "h:mm:ss" from one hour on, e.g. 65 gives "1:05" and 3725
	 * gives "1:02:05". A negative span is shown as "0:00".
	 * 
	 * @param seconds the span in seconds
	 * @return the formatted span
	 */
	public static String formatTimeSpan(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// For example, 605 seconds gives hours 0, minutes 10 and secs 5, so "10:05"; minutes are
		// padded only when hours are shown.
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs); //$NON-NLS-1$
		}
		return String.format("%d:%02d", minutes, secs); //$NON-NLS-1$
	}

	private static int unitIndex(long bytes) {
		int unit = 0;
		// Math.abs lets a negative count pick the unit of its magnitude; Long.MIN_VALUE stays
		// negative under Math.abs and so gets unit 0.
		long value = Math.abs(bytes);
		while (value >= UNIT && unit < UNITS.length - 1) {
			value /= UNIT;
			unit++;
		}
		return unit;
	}

	private static double scaled(long bytes, int unit) {
		return bytes / Math.pow(UNIT, unit);
	}
}
