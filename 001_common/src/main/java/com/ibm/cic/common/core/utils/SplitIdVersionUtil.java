/*
 * Separates an identifier from a trailing version by trying each underscore in turn as the split
 * point and keeping the first one whose remainder parses as a version.
 */
package com.ibm.cic.common.core.utils;

import org.osgi.framework.Version;

/**
 * Splits strings of the form <code>id_version</code>.
 */
public class SplitIdVersionUtil {

	private SplitIdVersionUtil() {
		// static methods only
	}

	/**
	 * Splits <code>id_version</code> at the first underscore that is followed by a valid version,
	 * so ids that contain underscores and version qualifiers that contain underscores both work:
	 * "com.x_y_1.0.0.v1_2" gives "com.x_y" and 1.0.0.v1_2.
	 * 
	 * @param idVersion
	 *            the string to split
	 * @return an array of two: the id (String) and the version (Version); when no version can be
	 *         split off, the whole string and <code>null</code>
	 */
	public static Object[] splitIdUnderscoreVersion(String idVersion) {
		// For the javadoc example, the underscore at index 5 leaves "y_1.0.0.v1_2", which does not
		// start with a digit, so the loop moves on to index 7, where "1.0.0.v1_2" parses.
		int i = idVersion.indexOf('_');
		// The test is i > 0, so an underscore at index 0 ends the search: "_1.0" gives the whole
		// string and null.
		while (i > 0) {
			String versionString = idVersion.substring(i + 1);
			// The digit check skips the parse attempt, and its exception, for segments that cannot
			// be versions; "a_1x" still reaches parseVersion, fails, and the next underscore is
			// tried.
			if (versionString.length() > 0 && Character.isDigit(versionString.charAt(0))) {
				try {
					Version version = Version.parseVersion(versionString);
					return new Object[] { idVersion.substring(0, i), version };
				} catch (IllegalArgumentException e) {
					// not a version: try the next underscore
				}
			}
			i = idVersion.indexOf('_', i + 1);
		}
		return new Object[] { idVersion, null };
	}
}
