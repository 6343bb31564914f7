/*
 * Works out the local host's domain once, at creation, as everything after the first dot of its
 * canonical host name.
 */
package com.ibm.cic.common.core.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The network domain of the local host.
 */
public class NetworkInfo {
	private final String domainName;

	private NetworkInfo(String canonicalHostName) {
		int dot = canonicalHostName.indexOf('.');
		// an address such as "10.0.0.1" has no domain
		boolean isName = !Character.isDigit(canonicalHostName.charAt(canonicalHostName.length() - 1))
				&& canonicalHostName.indexOf(':') < 0;
		// For example, "host.example.com" gives "example.com". A name with no dot or with a
		// leading dot gives null, and so does an IPv6 address, which contains a colon.
		if (dot > 0 && isName) {
			domainName = canonicalHostName.substring(dot + 1);
		} else {
			domainName = null;
		}
	}

	/**
	 * @return the network information of the local host
	 * @throws UnknownHostException if the local host name cannot be resolved
	 */
	public static NetworkInfo getNetworkInfo() throws UnknownHostException {
		// getCanonicalHostName returns the textual IP address when no name is found, and the
		// constructor turns that into a null domain.
		return new NetworkInfo(InetAddress.getLocalHost().getCanonicalHostName());
	}

	/**
	 * @return the domain of the local host, e.g. "example.com", or null if it is not known
	 */
	public String getDomainName() {
		return domainName;
	}
}
