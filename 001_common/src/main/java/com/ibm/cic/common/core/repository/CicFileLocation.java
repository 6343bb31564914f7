/*
 * Treats a location string as segments split on slash or backslash, and supports joining, taking
 * the last segment, stepping below a prefix and counting segments. It also converts the string to
 * a File or a URL. Instances never change, since every operation returns a new object. Equality is
 * exact string equality, so "a/b" and "a\b" are different locations.
 */
package com.ibm.cic.common.core.repository;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A location given as a string: a local path or a URL. Backslashes count as separators, and appending
 * joins the parts with one slash.
 */
public class CicFileLocation implements ICicLocation {

	private final String location;

	public CicFileLocation(String location) {
		// Null becomes the empty string, so every method can work on location without null checks.
		this.location = location == null ? "" : location; //$NON-NLS-1$
	}

	public static boolean isSeparator(char c) {
		return c == '/' || c == '\\';
	}

	public ICicLocation append(String path) {
		if (path == null)
			return this;
		if (location.length() == 0)
			return new CicFileLocation(path);
		boolean endsWithSeparator = isSeparator(location.charAt(location.length() - 1));
		if (path.length() == 0)
			return endsWithSeparator ? this : new CicFileLocation(location + '/');
		boolean startsWithSeparator = isSeparator(path.charAt(0));
		// Examples: "dir/" plus "/x" drops one slash and gives "dir/x"; "dir" plus "x" gives
		// "dir/x"; "dir" plus "" gives "dir/".
		if (endsWithSeparator && startsWithSeparator)
			return new CicFileLocation(location + path.substring(1));
		if (endsWithSeparator || startsWithSeparator)
			return new CicFileLocation(location + path);
		return new CicFileLocation(location + '/' + path);
	}

	public ICicLocation append(ICicLocation path) {
		return append(path.toString());
	}

	public ICicLocation appendRelative(ICicLocation relative) {
		return append(relative.toString());
	}

	public ICicLocation removeLastSegment() {
		return new CicFileLocation(getPathSegments());
	}

	public String getName() {
		// Trailing separators are ignored, so "a/b/" gives "b". A location without separators is
		// its own name.
		int end = trimmedEnd();
		return location.substring(lastSeparator(end) + 1, end);
	}

	public String getPathSegments() {
		// Example: "a/b/c/" trims to "a/b/c", whose last separator is at index 3, giving "a/b". A
		// plain "c" gives the empty string.
		int index = lastSeparator(trimmedEnd());
		return index < 0 ? "" : location.substring(0, index); //$NON-NLS-1$
	}

	public String getNextSegment(ICicLocation prefix) {
		String start = prefix.toString();
		if (!location.startsWith(start))
			return null;
		int i = start.length();
		// A prefix that does not end in a separator must be followed by one in the location, so
		// "ab" is not accepted as a prefix of "abc/d". For "ab/c/d" with prefix "ab", the result
		// is "c".
		if (i > 0 && !isSeparator(start.charAt(i - 1))) {
			if (i >= location.length() || !isSeparator(location.charAt(i)))
				return null;
			i++;
		}
		int end = i;
		while (end < location.length() && !isSeparator(location.charAt(end)))
			end++;
		return end == i ? null : location.substring(i, end);
	}

	public File toFile() {
		// A file URL is converted through its URI so that escapes are decoded. If the URI form is
		// rejected, the raw URL path is used instead.
		if (location.startsWith("file:")) { //$NON-NLS-1$
			try {
				URL url = new URL(location);
				try {
					return new File(url.toURI());
				} catch (URISyntaxException e) {
					return new File(url.getPath());
				} catch (IllegalArgumentException e) {
					return new File(url.getPath());
				}
			} catch (MalformedURLException e) {
				// not a URL: taken as a path below
			}
		}
		return new File(location);
	}

	public URL toURL() {
		try {
			// A scheme is assumed only when ":/" appears after index 1. A drive path like "C:/x"
			// has it at index 1, so it becomes a file URL instead of being parsed as a URL.
			if (location.indexOf(":/") > 1) //$NON-NLS-1$
				return new URL(location);
			return new File(location).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public int getSize() {
		int size = 0;
		for (int i = 0; i < location.length(); i++) {
			// Counts the positions where a segment starts, so "/a//b/" has 2 segments and the
			// empty string has 0.
			if (!isSeparator(location.charAt(i)) && (i == 0 || isSeparator(location.charAt(i - 1))))
				size++;
		}
		return size;
	}

	public int length() {
		return location.length();
	}

	/** Returns the end of the location without trailing separators. */
	private int trimmedEnd() {
		int end = location.length();
		// Stops at length 1 so that a root "/" keeps its separator.
		while (end > 1 && isSeparator(location.charAt(end - 1)))
			end--;
		return end;
	}

	private int lastSeparator(int end) {
		for (int i = end - 1; i >= 0; i--) {
			if (isSeparator(location.charAt(i)))
				return i;
		}
		return -1;
	}

	public boolean equals(Object obj) {
		return obj instanceof CicFileLocation && location.equals(((CicFileLocation) obj).location);
	}

	public int hashCode() {
		return location.hashCode();
	}

	public String toString() {
		return location;
	}
}
