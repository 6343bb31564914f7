/*
 * Sets or clears the JVM-wide socksProxyHost and socksProxyPort system properties. The two are
 * always changed together.
 */
package com.ibm.cic.common.downloads;

/**
 * Sets the JVM's SOCKS proxy system properties.
 */
public class JavaProxyUtilities {

	private static final String SOCKS_PROXY_HOST = "socksProxyHost"; //$NON-NLS-1$
	private static final String SOCKS_PROXY_PORT = "socksProxyPort"; //$NON-NLS-1$

	public static void clearSocksProxySystemProperties() {
		System.clearProperty(SOCKS_PROXY_HOST);
		System.clearProperty(SOCKS_PROXY_PORT);
	}

	/**
	 * @param useSocks when false, the SOCKS properties are cleared instead
	 */
	public static void setSocksProxySystemProperties(boolean useSocks, String host, String port) {
		// Without SOCKS, or without a host, both properties are cleared, so no port is left behind
		// without its host.
		if (!useSocks || host == null) {
			clearSocksProxySystemProperties();
			return;
		}
		System.setProperty(SOCKS_PROXY_HOST, host);
		// A null port clears any earlier port instead of keeping it for the new host.
		if (port != null)
			System.setProperty(SOCKS_PROXY_PORT, port);
		else
			System.clearProperty(SOCKS_PROXY_PORT);
	}
}
