/*
 * Maps a credential request to a store entry and derives from it the two keys the secure storage
 * uses: a URL and a host realm string. The entry also serves as the identity for equality, hashing
 * and printing.
 */
package com.ibm.cic.common.downloads;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.equinox.security.storage.EncodingUtils;

import com.ibm.cic.common.core.internal.downloads.CredentialStoreEntry;
import com.ibm.cic.common.core.internal.downloads.HostInfoCredentials;

/**
 * Where stored credentials belong: a store entry (protocol, host, port, realm, scheme, proxy type)
 * and the URL under which the secure storage keeps them.
 */
public class CredentialTarget {

	private static final String PROTOCOL_FTP = "ftp"; //$NON-NLS-1$
	private static final String PROTOCOL_HTTP = "http"; //$NON-NLS-1$
	private static final String PROTOCOL_SOCKS = "socks"; //$NON-NLS-1$

	private final CredentialStoreEntry entry;

	public CredentialTarget(CredentialStoreEntry entry) {
		this.entry = entry;
	}

	/**
	 * The protocol is "ftp" for an FTP login, "socks" for a SOCKS proxy, otherwise "http". A null
	 * realm or scheme is kept as "".
	 */
	public static CredentialTarget makeFromRequest(CredentialRequested requested) {
		String realm = requested.getRealm() != null ? requested.getRealm() : ""; //$NON-NLS-1$
		String scheme = requested.getScheme() != null ? requested.getScheme() : ""; //$NON-NLS-1$
		String protocol;
		// FTP is checked first, so an FTP scheme with a SOCKS realm still gives protocol ftp;
		// scheme "basic" with an ordinary realm gives http.
		if (AuthenticationSchemeUtil.isFTPScheme(scheme))
			protocol = PROTOCOL_FTP;
		else if (HostInfoCredentials.isSocksProxyRealm(realm))
			protocol = PROTOCOL_SOCKS;
		else
			protocol = PROTOCOL_HTTP;
		CredentialStoreEntry entry = new CredentialStoreEntry(protocol, requested.getHost(), requested.getPort(), realm, scheme);
		// A SOCKS realm wins over the proxy flag; a request whose flag is null or FALSE gets no
		// proxy type set here.
		if (HostInfoCredentials.isSocksProxyRealm(realm))
			entry.setProxyType(CredentialStoreEntry.ProxyType.SOCKS_PROXY);
		else if (Boolean.TRUE.equals(requested.isProxy()))
			entry.setProxyType(CredentialStoreEntry.ProxyType.HTTP_PROXY);
		return new CredentialTarget(entry);
	}

	public CredentialStoreEntry getEntry() {
		return entry;
	}

	/**
	 * @return the URL of the host, the first key of the secure storage
	 */
	public URL getURL() throws MalformedURLException {
		// Always built with http whatever the entry's protocol, so ftp and socks targets on one
		// host and port share this URL and are told apart by the host realm.
		return new URL(PROTOCOL_HTTP, entry.getHost(), entry.getPort(), ""); //$NON-NLS-1$
	}

	/**
	 * @return "&lt;protocol&gt;[-proxy]@&lt;host&gt;:&lt;port&gt;/&lt;realm&gt;", the realm handed to the
	 *         secure storage, which keys its node on it. The slashes of the realm are encoded, so
	 *         the node stays one level, and the proxy type is part of it, so proxy credentials never
	 *         mix with those of a server on the same host.
	 */
	public String getHostRealm() {
		StringBuffer buf = new StringBuffer(entry.getProtocol());
		// For protocol http, a proxy entry, host "p", port 8080 and realm "r" the result is
		// "http-proxy@p:8080/r".
		if (entry.isProxy())
			buf.append("-proxy"); //$NON-NLS-1$
		buf.append('@').append(entry.getHost()).append(':').append(entry.getPort());
		// The realm must be non-null, which makeFromRequest ensures by turning null into an empty
		// string; an empty realm adds no slash part.
		if (entry.getRealm().length() > 0)
			buf.append('/').append(EncodingUtils.encodeSlashes(entry.getRealm()));
		return buf.toString();
	}

	public boolean equals(Object obj) {
		return obj instanceof CredentialTarget && entry.equals(((CredentialTarget) obj).entry);
	}

	public int hashCode() {
		return entry.hashCode();
	}

	public String toString() {
		return entry.toString();
	}
}
