/*
 * Cuts a string at the last occurrence of one fixed separator, to walk up dotted names one segment
 * at a time.
 */
package com.ibm.cic.common.core.utils;

/**
 * Splits strings at one separator character.
 */
public class SplitString {

	/**
	 * Splits at dots, for example package or plug-in names.
	 */
	public static final SplitString AT_DOT = new SplitString('.');

	private final char separator;

	public SplitString(char separator) {
		this.separator = separator;
	}

	/**
	 * Removes the last separator and the segment after it: "a.b.c" gives "a.b".
	 * 
	 * @param s
	 *            the string to shorten
	 * @return the string up to its last separator, or <code>null</code> when it has no separator
	 */
	public String removeLast(String s) {
		// Repeated calls on "a.b.c" yield "a.b", then "a", then null, because "a" has no separator
		// left.
		int i = s.lastIndexOf(this.separator);
		if (i < 0) {
			return null;
		}
		return s.substring(0, i);
	}
}
