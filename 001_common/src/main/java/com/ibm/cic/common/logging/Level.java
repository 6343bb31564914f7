/*
 * Defines the numeric log levels, from DEBUG 1 to ERROR 5, and converts between a level number and
 * its name for configuration and output.
 */
package com.ibm.cic.common.logging;

/**
 * Logging levels. A higher number is more severe; a listener or logger set to a level lets through
 * entries of that level and above.
 */
public final class Level {

	public static final int DEBUG = 1;

	public static final int INFO = 2;

	public static final int NOTE = 3;

	public static final int WARNING = 4;

	public static final int ERROR = 5;

	/** Names indexed by level number. */
	private static final String[] NAMES = { null, "DEBUG", "INFO", "NOTE", "WARNING", "ERROR" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private Level() {
		// constants only
	}

	/**
	 * @param level a level number
	 * @return the name of the level, or the number itself if it is not a known level
	 */
	public static String getName(int level) {
		// NAMES has a null slot at 0, so only 1 to 5 may index it; any other number, such as 7,
		// comes back as the text "7".
		if (level >= DEBUG && level <= ERROR) {
			return NAMES[level];
		}
		return Integer.toString(level);
	}

	/**
	 * @param name a level name, in any case; may be null
	 * @return the level number, or -1 if the name is not a known level
	 */
	public static int getLevel(String name) {
		if (name != null) {
			String n = name.trim();
			for (int level = DEBUG; level <= ERROR; level++) {
				// The name is trimmed and compared ignoring case, so " warning " gives 4; the loop
				// starts at DEBUG and never reads the null slot.
				if (NAMES[level].equalsIgnoreCase(n)) {
					return level;
				}
			}
		}
		return -1;
	}
}
