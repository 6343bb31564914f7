/*
 * Holds the realm string that marks SOCKS proxy credentials and a test for it.
 */
package com.ibm.cic.common.core.internal.downloads;

/**
 * Realms that mark credentials of a host kind rather than of a server realm.
 */
public class HostInfoCredentials {

	/**
	 * The prompt the JVM gives when a SOCKS proxy asks for a user name and password; it is the realm
	 * of SOCKS credentials.
	 */
	public static final String SOCKS_PROXY_REALM = "SOCKS authentication"; //$NON-NLS-1$

	/**
	 * A null realm gives false, because equals is called on the constant.
	 */
	public static boolean isSocksProxyRealm(String realm) {
		return SOCKS_PROXY_REALM.equals(realm);
	}
}
