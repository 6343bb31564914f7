/*
 * Describes one request for credentials as a key that is fixed except for the proxy flag and the
 * done marker, with equality over scheme, host, port, realm and proxy.
 */
package com.ibm.cic.common.downloads;

/**
 * What credentials are asked for: scheme, host, port, realm, and whether for a proxy. Equal requests
 * share one entry in the caches of the authenticator, and a request is the monitor that waits for the
 * answer.
 */
public class CredentialRequested {

	private final String scheme;
	private final String host;
	private final int port;
	private final String realm;
	/**
	 * Three states: null when unknown, else TRUE or FALSE; setProxy only ever makes it non-null.
	 */
	private Boolean proxy;
	private boolean requestDone;

	public CredentialRequested(String scheme, String host, int port, String realm, Boolean proxy) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.proxy = proxy;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getRealm() {
		return realm;
	}

	public Boolean isProxy() {
		return proxy;
	}

	public void setProxy(boolean proxy) {
		this.proxy = Boolean.valueOf(proxy);
	}

	public boolean isRequestDone() {
		return requestDone;
	}

	public void setRequestDone(boolean requestDone) {
		// The done marker is not part of equals, hashCode or toString.
		this.requestDone = requestDone;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CredentialRequested))
			return false;
		CredentialRequested other = (CredentialRequested) obj;
		return port == other.port && equal(scheme, other.scheme) && equal(host, other.host) && equal(realm, other.realm)
				&& equal(proxy, other.proxy);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		// Built from host and port only, so it stays the same when setProxy changes the proxy flag
		// even though equals then changes.
		return (host == null ? 0 : host.hashCode()) * 31 + port;
	}

	public String toString() {
		return scheme + "://" + host + ':' + port + (realm != null ? " realm=" + realm : "") + (Boolean.TRUE.equals(proxy) ? " (proxy)" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
