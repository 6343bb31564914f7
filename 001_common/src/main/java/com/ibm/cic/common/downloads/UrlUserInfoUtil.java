package com.ibm.cic.common.downloads;

import com.ibm.cic.common.logging.Logger;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helper class to pull out username and password info in the user info 
 * section of the url
 *
 */
public class UrlUserInfoUtil {
	private UrlUserInfoUtil() {
	}
	
	private static final Logger log = Logger.getLogger(UrlUserInfoUtil.class);
	public static final String ANONYMOUS_USER = "anonymous";

	/**
	 * return the user id
	 * @param urlString
	 * @return the userid, or null if not supplied or 
	 *  could be a malformed url
	 */
	public static String getUserId(String urlString) {
		URI uri;
		try {
			// A null string makes the URI constructor throw NullPointerException, which is not
			// caught here.
			uri = new URI(urlString);
		} catch (URISyntaxException e) {
			log.debug(e);
			return null;
		}
		String userInfo = uri.getUserInfo();
		if (userInfo != null) {
			String[] parts = parseUserInfo(userInfo);
			// A user info with no ':' still yields the whole string as the id, so this is never
			// null when user info exists.
			return parts[0];
		}
		return null;
	}

	/**
	 * return the userid and password, if avail
	 * @param urlString
	 * @return null if no userid, otherwise an array with
	 * [0] = id, [1]=password.  if no password, entry 1 will be null
	 */
	public static String[] getUsernameAndPassword(String urlString) {
		URI uri;
		try {
			uri = new URI(urlString);
		} catch (URISyntaxException e) {
			log.debug(e);
			return null;
		}
		String userInfo = uri.getUserInfo();
		if (userInfo != null) {
			// Element 1 is null when no ':' is present, and an empty string when the password
			// after ':' is empty.
			String[] parts = parseUserInfo(userInfo);
			return parts;
		}
		return null;
	}

	public static String[] parseUserInfo(String userInfo) {
		String uname=null;
		String pword=null;
		// like a ftp site, look for ':' indicating
		// userid / password
		int split = userInfo.indexOf(':');
		if (split>=0) {
			uname = userInfo.substring(0, split);
			pword = userInfo.substring(split+1);
		} else {
			uname = userInfo;
		}
		String[] parts = new String[] {uname, pword};
		return parts;
	}
}
