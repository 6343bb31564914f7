/*
 * Stand-in for the sibling plug-in's class com.ibm.cic.eclipse.internals.authstore.AuthorizationInfoFromOldKeyring,
 * which reads and writes credentials in the legacy keyring file (the -keyring option). The keyring
 * file format is not available here: this stand-in keeps the credentials in memory for the life of
 * the process.
 */
package com.ibm.cic.eclipse.internals.authstore;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;

/**
 * Credentials of the legacy keyring, keyed on server URL, realm and authentication scheme.
 */
public class AuthorizationInfoFromOldKeyring {

	private static final Map<String, Map> store = new HashMap<String, Map>();

	private static String key(URL serverUrl, String realm, String authScheme) {
		return serverUrl + "\n" + realm + "\n" + (authScheme == null ? "" : authScheme.toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return a copy of the stored map, or null when nothing is stored
	 */
	public static synchronized Map getAuthorizationInfo(URL serverUrl, String realm, String authScheme) {
		Map info = store.get(key(serverUrl, realm, authScheme));
		return info == null ? null : new HashMap(info);
	}

	public static synchronized void addAuthorizationInfo(URL serverUrl, String realm, String authScheme, Map info)
			throws CoreException {
		store.put(key(serverUrl, realm, authScheme), new HashMap(info));
	}

	public static synchronized void flushAuthorizationInfo(URL serverUrl, String realm, String authScheme)
			throws CoreException {
		store.remove(key(serverUrl, realm, authScheme));
	}
}
