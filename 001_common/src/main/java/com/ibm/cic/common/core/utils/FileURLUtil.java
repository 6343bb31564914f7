/*
 * Tells URL strings from file paths, and converts between files and file: URLs. isURLString
 * decides whether a string names a URL, locationToFile uses that test to pick between URL and path
 * parsing, and toFile turns a file URL into a File. The toFile step accepts both escaped and
 * unescaped forms. toUnescapedFileURL goes the other way and deliberately does no escaping.
 */
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Tells URL strings from file paths, and converts between files and <code>file:</code> URLs.
 */
public class FileURLUtil {

	private static final String FILE_PROTOCOL = "file"; //$NON-NLS-1$

	/**
	 * Tells whether the location is written as a URL rather than as a file path. A one-letter
	 * scheme is a Windows drive letter, so "c:/dir" is a path.
	 * 
	 * @param location the location string
	 * @param fileURLsToo whether a <code>file:</code> URL counts as a URL; with false only URLs
	 *            of other protocols (those that are downloaded) count
	 * @return true if the location is a URL
	 */
	public static boolean isURLString(String location, boolean fileURLsToo) {
		if (location == null) {
			return false;
		}
		int colon = location.indexOf(':');
		if (colon < 2) {
			return false;
		}
		URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException e) {
			return false;
		}
		// A file: URL counts only if the caller asks for it; any other well-formed protocol counts
		// as a URL.
		if (isFile(url)) {
			return fileURLsToo;
		}
		return true;
	}

	/**
	 * @return whether the URL uses the <code>file:</code> protocol
	 */
	public static boolean isFile(URL url) {
		return url != null && FILE_PROTOCOL.equalsIgnoreCase(url.getProtocol());
	}

	/**
	 * Returns the file a <code>file:</code> URL points to; both escaped ("%20") and unescaped
	 * URLs are understood.
	 * 
	 * @return the file, or null if the URL is not a file URL
	 */
	public static File toFile(URL url) {
		if (!isFile(url)) {
			return null;
		}
		try {
			// This first attempt succeeds only for a properly escaped URL without an authority,
			// such as "file:/a%20b", which gives "/a b".
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			// unescaped URL, e.g. with spaces: its path is the file path
		} catch (IllegalArgumentException e) {
			// a URI with an authority, query or fragment: take the path below
		}
		String path = url.getPath();
		if (url.getAuthority() != null && url.getAuthority().length() > 0) {
			// a UNC name
			path = "//" + url.getAuthority() + path; //$NON-NLS-1$
		}
		if (path.indexOf('%') >= 0) {
			try {
				// Turning "+" into "%2B" first keeps plus signs literal, since URLDecoder would
				// otherwise read them as spaces; "/a%20b+c" becomes "/a b+c".
				path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8.name()); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				// keep the path as it is
			}
		}
		return new File(path);
	}

	/**
	 * Returns the file of a location given as a file path or as a <code>file:</code> URL.
	 * 
	 * @param location the location string
	 * @return the file
	 * @throws MalformedURLException if the location is a URL of another protocol than
	 *             <code>file:</code>
	 */
	public static File locationToFile(String location) throws MalformedURLException {
		if (isURLString(location, true)) {
			// The URL is parsed again here even though isURLString already accepted it, because
			// that method does not return the parsed URL.
			URL url = new URL(location);
			if (!isFile(url)) {
				throw new MalformedURLException(location);
			}
			return toFile(url);
		}
		return new File(location);
	}

	/**
	 * Returns the <code>file:</code> URL of the file without escaping its characters, as the
	 * Eclipse platform expects for its locations. A directory's URL ends with a slash.
	 */
	public static URL toUnescapedFileURL(File file) throws MalformedURLException {
		String path = file.getAbsolutePath();
		// Example on Windows: "C:\dir" becomes "C:/dir", then "/C:/dir", then "/C:/dir/" for a
		// directory, giving file:/C:/dir/.
		if (File.separatorChar != '/') {
			path = path.replace(File.separatorChar, '/');
		}
		if (!path.startsWith("/")) { //$NON-NLS-1$
			path = '/' + path;
		}
		if (!path.endsWith("/") && file.isDirectory()) { //$NON-NLS-1$
			path = path + '/';
		}
		// The three-argument URL constructor does not escape, so spaces and other characters stay
		// as they are in the path.
		return new URL(FILE_PROTOCOL, null, path);
	}
}
