/*
 * Describes one stored credential by protocol, host, port, realm, auth scheme and proxy type,
 * which together form the key used to match credentials. Entries are built either by create from a
 * URL or field by field through the setters, as CredentialStoreParser does. equals and hashCode
 * agree, so entries can act as hash keys, with the scheme matched ignoring case. The nested
 * ProxyType is a closed set of shared instances compared by identity.
 */
package com.ibm.cic.common.core.internal.downloads;

import java.net.URL;
import java.util.Locale;

/**
 * A credential is searchable based on protocol, host, port, realm, scheme and proxy type
 * 
 */
public class CredentialStoreEntry {
	private String protocol;

	private String host;

	private int port;

	private String realm;

	private String scheme;

	private ProxyType proxyType;

	/**
	 * Leaves every field null and the port 0, so proxyType must be set before isProxy or equals is
	 * called.
	 */
	public CredentialStoreEntry() {

	}

	/**
	 * Defaults the proxy type to NO_PROXY.
	 */
	public CredentialStoreEntry(String protocol, String host, int port, String realm, String scheme) {
		this(protocol, host, port, realm, scheme, ProxyType.NO_PROXY);
	}

	public CredentialStoreEntry(String protocol, String host, int port, String realm, String scheme, ProxyType type) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.scheme = scheme;
		this.proxyType = type;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isProxy() {
		if (proxyType.equals(ProxyType.NO_PROXY))
			return false;
		return true;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public ProxyType getProxyType() {
		return proxyType;
	}

	public void setProxyType(ProxyType proxyType) {
		this.proxyType = proxyType;
	}

	/**
	 * URL.getPort gives -1 when the URL names no port. A SOCKS realm wins over the flag: with
	 * isProxy false but a SOCKS realm the type is SOCKS_PROXY. Otherwise isProxy true gives
	 * HTTP_PROXY and false keeps NO_PROXY.
	 */
	public static CredentialStoreEntry create(URL url, String realm, String scheme, boolean isProxy) {
		CredentialStoreEntry entry = new CredentialStoreEntry(url.getProtocol(), url.getHost(), url.getPort(), realm,
				scheme);
		if (HostInfoCredentials.isSocksProxyRealm(realm))
			entry.setProxyType(ProxyType.SOCKS_PROXY);
		else if (isProxy)
			entry.setProxyType(ProxyType.HTTP_PROXY);
		return entry;
	}

	/**
	 * This entry's protocol, host, realm, scheme and proxyType must be non-null; all except scheme
	 * compare exactly, and ProxyType compares by identity.
	 */
	public boolean equals(Object o) {
		if (o == null || !(o instanceof CredentialStoreEntry))
			return false;
		CredentialStoreEntry entry = (CredentialStoreEntry) o;
		if (!(protocol.equals(entry.getProtocol()) && host.equals(entry.getHost()) && realm.equals(entry.getRealm())
				&& scheme.equalsIgnoreCase(entry.getScheme()) && proxyType.equals(entry.getProxyType()) && port == entry
				.getPort()))
			return false;
		return true;
	}

	public int hashCode() {
		// Leaves out proxyType, and hashes the scheme without regard to case, to agree with equals.
		return 17 * protocol.hashCode() + 17 * host.hashCode() + port + 17 * realm.hashCode()
				+ 17 * scheme.toLowerCase(Locale.ENGLISH).hashCode();
	}

	/**
	 * Joins the six fields with commas, for example http,host,8080,realm,Basic,HTTP Proxy.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(protocol);
		buf.append(",");
		buf.append(host);
		buf.append(",");
		buf.append(port);
		buf.append(",");
		buf.append(realm);
		buf.append(",");
		buf.append(scheme);
		buf.append(",");
		buf.append(proxyType);
		return buf.toString();
	}

	public static final class ProxyType {
		private final String name;

		private ProxyType(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Only the identical instance is equal; with a private constructor, the three constants
		 * below are the only instances this code creates.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof ProxyType))
				return false;
			if (this == o)
				return true;
			return false;
		}

		public String toString() {
			return name;
		}

		public int hashCode() {
			return 17 * name.hashCode();
		}

		public static final ProxyType NO_PROXY = new ProxyType("No Proxy"); //$NON-NLS-1$
		public static final ProxyType SOCKS_PROXY = new ProxyType("SOCKS Proxy"); //$NON-NLS-1$
		public static final ProxyType HTTP_PROXY = new ProxyType("HTTP Proxy"); //$NON-NLS-1$
	}

}
