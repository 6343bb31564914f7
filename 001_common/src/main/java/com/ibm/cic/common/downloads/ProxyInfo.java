/*
 * Adds to the host and port of AbstractHostInfo a SOCKS flag, which takes part in equality,
 * hashing and the printed form.
 */
package com.ibm.cic.common.downloads;

/**
 * The proxy a download goes through: host, port and whether it is a SOCKS proxy.
 */
public class ProxyInfo extends AbstractHostInfo {

	/**
	 * No proxy.
	 */
	public static final ProxyInfo NO_PROXY = new ProxyInfo();

	private boolean useSocks;

	public ProxyInfo() {
		super();
	}

	public void setHost(String host) {
		super.setHost(host);
	}

	public void setPort(int port) {
		super.setPort(port);
	}

	public void setUseSocks(boolean useSocks) {
		this.useSocks = useSocks;
	}

	/**
	 * @return true for a SOCKS proxy, false for a proxy of the protocol
	 */
	public boolean isUseSocks() {
		return useSocks;
	}

	public boolean equals(Object obj) {
		return super.equals(obj) && useSocks == ((ProxyInfo) obj).useSocks;
	}

	public int hashCode() {
		// Doubling the parent hash and adding the flag keeps a SOCKS proxy and a protocol proxy on
		// the same host and port apart.
		return super.hashCode() * 2 + (useSocks ? 1 : 0);
	}

	public String toString() {
		// The "socks " prefix tells a SOCKS proxy apart from a protocol proxy when printed.
		return (useSocks ? "socks " : "") + super.toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
