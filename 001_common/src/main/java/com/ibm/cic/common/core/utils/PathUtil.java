package com.ibm.cic.common.core.utils;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * static class for path manipulation routines.
 *
 */
public class PathUtil {

	private static final char SEGMENT_FORWARD_SLASH = 0x2f;

	private static final char SEGMENT_SEPARATOR = SEGMENT_FORWARD_SLASH;

	private static final String SEGMENT_SEPARATOR_STRING = "/";

	private static final char SEGMENT_BACK_SLASH = 0x5c;

	public static final String EMPTY_STRING = "";

	/**
	 * a code to signal: if you have a space in the path, convert it to %20.
	 */
	public static final int PATH_CODING_TO_RESTRICTED = 1;
	/**
	 * a code to signal: if you have a %20, convert that to a space in the path.
	 */
	public static final int PATH_CODING_FROM_RESTRICTED = 2;
	/**
	 * a code to signal: leave spacing alone.
	 */
	public static final int PATH_CODING_LEAVE_ALONE = 3;

	/**
	 * check if a char is a path separator
	 *
	 * @param c
	 * @return true if it is
	 */
	static public boolean isSeparator(final char c) {
		return c == SEGMENT_FORWARD_SLASH || c == SEGMENT_BACK_SLASH;
	}

	/**
	 * Get the trailing portion of a path (after the last '/', or the last '\' if there is no '/').
	 * If there is none, the entire string is returned.
	 * @param path
	 * @return the trailing portion
	 */
	static public String getSimpleName(final String path)
	{
		// '\' is searched only when there is no '/' at all: "a/b\c" gives "b\c", while "a\b" gives
		// "b".
		int i = path.lastIndexOf('/');
        if (i == -1)
            i = path.lastIndexOf('\\');

        return (i == -1 ? path : path.substring(i + 1));
	}

	/**
	 * Replace / with the platform separator on systems where that differs.
	 * @param path
	 *            the path with possibly wrong slash direction
	 * @return the path with corrected slash direction
	 */
	static public String fixSlashes(final String path) {
		// A null path is returned as null. On platforms where '/' is already the separator, the
		// string is unchanged.
		if (path != null && File.separatorChar != SEGMENT_FORWARD_SLASH)
		{
			/*
			 * In this case, / is not the platform separator. Replace
			 * every / with the platform separator.
			 */
			String pathEdit = path.replace(SEGMENT_FORWARD_SLASH,
					File.separatorChar);
			return pathEdit;
		}
		return path;
	}

	/**
	 * replace the path separator char with forward slash
	 *
	 * @param filePath
	 * @return path with any separator char replaced with forward slash
	 */
	public static String forwardSlashify(final String filePath) {
		// On platforms whose separator is '/', this returns the input unchanged. Backslashes are
		// only replaced where they are the platform separator.
		if (filePath.indexOf(File.separatorChar) != -1)
			return filePath.replace(File.separatorChar, SEGMENT_SEPARATOR);
		return filePath;
	}

	/**
	 * Add a '/' to the end of the path
	 *
	 * @param path
	 * @return a path with a trailing slash
	 */
	public static String addTrailingSlash(final String path)
	{
		// An empty path becomes "/". Either kind of slash already at the end is kept as is.
		if (path.length() == 0)
			return SEGMENT_SEPARATOR_STRING;
		char c = path.charAt(path.length() - 1);
		if (!isSeparator(c))
			return path.concat(SEGMENT_SEPARATOR_STRING);
		else
			return path;
	}

	/**
	 * Get the extension of a path (substring after the last '.' in the trailing
	 * segment of the path), if any, without the dot. If there is no ext, or no
	 * dot, the EMPTY_STRING is returned.
	 *
	 * @param path
	 * @return
	 */
	static public String getExtension(final String path)
	{
		final String file_name = getSimpleName(path);
		// Only the last segment is searched: "a.b/c" gives "", ".profile" gives "profile", and
		// "x." gives "".
		int i = file_name.lastIndexOf('.');
		final String extension;
		if (i == -1) {
			extension = EMPTY_STRING;
		} else {
			extension = file_name.substring(i + 1);
		}
		return extension;
	}

	/**
	 * Check if path (or a file name) has a certain extension
	 *
	 * @param path
	 *            string path or file name
	 * @param extension
	 *            what extension? don't use a dot
	 * @param ignoreCase
	 *            true if we should compare regardless of case
	 * @return true if has specified extension, else false.
	 */
	static public boolean hasExtension(final String path, final String extension, final boolean ignoreCase) {
		final String ext = getExtension(path);
		boolean result = ignoreCase ? ext.equalsIgnoreCase(extension) : ext
				.equals(extension);
		return result;
	}

	/**
	 * Remove the trailing portion of a path (after the last '/', or the last '\' if there is no '/').
	 * If there is none, the empty string is returned.
	 * @param path
	 * @return the new path
	 */
	static public String removeSimpleName(final String path)
	{
		// Same rule as getSimpleName: "a/b" gives "a", "/b" gives "", and "b" gives "".
		int i = path.lastIndexOf('/');
        if (i == -1) {
            i = path.lastIndexOf('\\');
        }

        return (i == -1 ? EMPTY_STRING : path.substring(0, i));
	}

	static public IPath makeRelative(final IPath basePath, final IPath path) {
		// The base counts as a directory only if it has a trailing separator: base "/x/y.txt" uses
		// "/x". Paths outside that directory come back unchanged.
		boolean basePathIsDirectory = basePath.hasTrailingSeparator();
		IPath baseDirectory = basePathIsDirectory ? basePath : basePath
				.removeLastSegments(1);
		IPath relativePath = path;
		if (baseDirectory.isPrefixOf(path)) {
			relativePath = path.removeFirstSegments(baseDirectory.segmentCount());
			// The device is cleared so the stripped path no longer carries a drive such as "C:".
			relativePath = relativePath.setDevice(null);
		}
		return relativePath;
	}

	/**
	 * Glue the segments of a path together with a character between them.
	 * @param path
	 * @param ch
	 * @return a path
	 */
	public static String flatten(final IPath path, final char ch) {
		// Capacity counts one extra character per segment, which covers the separators between
		// segments.
		int len = 0;
		for (int i = 0; i < path.segmentCount(); ++i)
		{
			String s = path.segment(i);
			len += s.length() + 1;
		}
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < path.segmentCount(); ++i)
		{
			String s = path.segment(i);
			if (i > 0) {
				sb.append(ch);
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * If the given path is relative, append it to the directory of the base
	 * path to make it absolute. If the path is already absolute, return it.
	 *
	 */
	static public IPath makeAbsolute(final IPath basePath, final IPath relPath)
	{
		IPath absPath;
		if (relPath.isAbsolute())
		{
			absPath = relPath;
		}
		else
		{
			boolean basePathIsDirectory = basePath.hasTrailingSeparator();
			// As in makeRelative, a base without a trailing separator loses its last segment
			// before relPath is appended.
			IPath baseDirectory = basePathIsDirectory ? basePath : basePath.removeLastSegments(1);
			absPath = baseDirectory.append(relPath);
		}
		return absPath;
	}


	/**
	 * Return a path string that is the concatenation of the two input path
	 * strings separated by '/'.
	 *
	 */
	static public String concatPathSegments(final String a, final String b)
	{
		return concatPathSegments(a, b, SEGMENT_SEPARATOR);
	}

	/**
	 * Return a path string that is the concatenation of the two input path
	 * strings separated by a specified separator character. See also
	 * {@link #isSeparator(char)}
	 *
	 */
	static public String concatPathSegments(final String a, final String b, final char sep) {
		// A separator is added only when neither side has one at the join. "a/" + "/b" gives
		// "a//b"; "" + "b" gives "/b".
		boolean aEndsWithSeparator = a.length() == 0 ? false : isSeparator(a
				.charAt(a.length() - 1));
		boolean bBeginsWithSeparator = b.length() == 0 ? false : isSeparator(b
				.charAt(0));
		StringBuffer sb = new StringBuffer(a.length() + b.length() + 1);
		sb.append(a);
		if (!aEndsWithSeparator && !bBeginsWithSeparator) {
			sb.append(sep);
		}
		sb.append(b);
		return sb.toString();
	}

	/**
	 * Modifies the incoming path string (or name) using the input parameters
	 * and returns the modified string to the caller. No modifications are made
	 * to the input string if all of the input parameters would result in
	 * leaving the input string alone!
	 *
	 * @param ppath
	 *            the incoming path or name.
	 * @param dropPreDriveSlash
	 *            true if we should drop slashes BEFORE the drive, e.g.
	 *            /C:/foo.txt, and leave slashes AFTER the drive alone (false)
	 * @param pathEncoding
	 *            one of PathUtil.PATH_CODING_TO_RESTRICTED,
	 *            PATH_CODING_FROM_RESTRICTED, or PATH_CODING_LEAVE_ALONE
	 * @param useForwardFileSep
	 *            true if we should use '/' as our file separator.
	 * @return a potentially modified path.
	 */
	static public String massagePath(final String ppath, boolean dropPreDriveSlash, int pathEncoding,
			boolean useForwardFileSep)
	{
		String path = ppath;

		// need to eliminate /C: slashes at the beginning of strings
		if (dropPreDriveSlash)
			path = dropPreDeviceSlash(path);

		// encode or decode spaces as %20, depending on the requested coding
		if (pathEncoding == PATH_CODING_TO_RESTRICTED)
			path = encodeSpaces(path);
		if (pathEncoding == PATH_CODING_FROM_RESTRICTED)
			path = decodeSpaces(path);
		if (useForwardFileSep)
			path = useForwardFileSepInPath(path);
		return path;
	}

	/**
	 * Takes out all leading '/' or '\' characters when the path contains a
	 * ':' (a possible Windows device like "C:").
	 * <ul>
	 * <li>/C:/tmp => C:/tmp
	 * <li>D:/foo/bar => D:/foo/bar
	 * <li>C:/foo/bar => C:/foo/bar
	 * <li>//c:/ => c:/
	 * <li>///c:/ => c:/
	 * </ul>
	 *
	 */
	static private String dropPreDeviceSlash(String path)
	{
		// Any ':' anywhere in the path triggers the strip. The loop always stops at the ':' at the
		// latest, because ':' is not a separator.
		int iColon = path.indexOf(':');
		if (iColon == -1)
			return path;

		while (isSeparator(path.charAt(0)))
		{
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * subservient method that handles the specifics of the conversion: change
	 * spaces to %20 iff path contains at least one space.
	 * @param path
	 * @return
	 */
	static private String encodeSpaces(final String path)
	{
		String vague;
		boolean encodeSpaces = path.indexOf(' ') != -1;
		vague = path;
		if (encodeSpaces)
		{
			// replaceAll takes a regex; neither " " nor "%20" contains special characters, so the
			// match is literal.
			vague = vague.replaceAll(" ", "%20");
		}
		return vague;
	}

	/**
	 * subservient method that handles the specifics of the conversion: change
	 * %20 to spaces iff path contains at least one %20.
	 * @param path
	 * @return
	 */
	static private String decodeSpaces(final String path)
	{
		String vague;
		boolean decodeSpaces = path.indexOf("%20") != -1;
		vague = path;
		if (decodeSpaces)
		{
			vague = vague.replaceAll("%20", " ");
		}
		return vague;
	}

	static private String useForwardFileSepInPath(final String path)
	{
		// replace every backslash with a forward slash
		String ppath = path;
		if (ppath.indexOf('\\') != -1)
		{
			ppath = ppath.replace('\\', '/');
		}
		return ppath;
	}

	/**
	 * Zero pads the given textual representation of the value such that the
	 * total width is the specified number of characters. The value is assumed
	 * to be always non-negative. If it is negative, the minus sign will affect
	 * the alignment. To handle a potentially negative value, use Math.abs
	 * and/or prepend a minus sign to the return value when necessary.
	 *
	 * @param totalChars
	 *            the total number of characters
	 * @param value
	 *            the value
	 * @return
	 */
	static public String formatZeroPaddedCount(final int totalChars, final int value)
	{
		String valueStr = Integer.toString(value);
		// Pads on the left only, for example (4, 7) gives "0007". Longer values are never cut: (2,
		// 123) gives "123".
		if (valueStr.length() < totalChars)
		{
			StringBuffer sb = new StringBuffer(totalChars);
			for ( int i = 0; i < totalChars - valueStr.length(); ++i )
			{
				sb.append('0');
			}
			sb.append(valueStr);
			valueStr = sb.toString();
		}
		return valueStr;
	}

}
