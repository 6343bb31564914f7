/*
 * Lists the proxy protocols, each with the short name it adds to preference keys.
 */
package com.ibm.cic.common.downloads;

/**
 * Protocols spoken to a proxy server. The key is the protocol name used in preference keys, e.g.
 * "com.ibm.cic.common.core.preferences.socks.proxyHost" for the common SOCKS proxy host.
 */
public enum ProxyProtocol {
	/**
	 * The key is fixed at construction and returned unchanged by getKey.
	 */
	SOCKS("socks"); //$NON-NLS-1$

	private final String key;

	private ProxyProtocol(String key) {
		this.key = key;
	}

	/**
	 * @return the protocol name used in preference keys
	 */
	public String getKey() {
		return key;
	}
}
