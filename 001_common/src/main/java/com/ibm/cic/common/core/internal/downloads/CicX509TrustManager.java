/*
 * Wraps the JVM's default X.509 trust manager. Client checks and accepted issuers pass straight
 * through to it. Server checks add a host name match against the leaf certificate, using the host
 * that NonsecureConnectionManager must have recorded before the handshake. Any failed chain or
 * name check is handed back to that manager, which decides whether the connection goes on.
 */
package com.ibm.cic.common.core.internal.downloads;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.osgi.util.NLS;

import com.ibm.cic.common.downloads.NonsecureConnectionManager;

/**
 * Checks server certificates with the JVM's default trust manager, and that the certificate was
 * issued for the host being connected to (see {@link NonsecureConnectionManager#onBeforeSSLConnect(String)}).
 * A certificate that fails either check is accepted only when
 * {@link NonsecureConnectionManager#continueConnectionWithInvalidCertificates} says so.
 */
public class CicX509TrustManager implements X509TrustManager {

	/** subject alternative name of type dNSName */
	private static final int SAN_DNS_NAME = 2;

	/**
	 * The first X509TrustManager returned by the default factory.
	 */
	private final X509TrustManager defaultTrustManager;

	public CicX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initializing with a null key store makes the factory use the JVM's default trust store.
		factory.init((KeyStore) null);
		X509TrustManager found = null;
		TrustManager[] managers = factory.getTrustManagers();
		// The loop stops at the first X509TrustManager; when there is none, construction fails
		// with a NoSuchAlgorithmException naming the algorithm.
		for (int i = 0; i < managers.length && found == null; i++) {
			if (managers[i] instanceof X509TrustManager)
				found = (X509TrustManager) managers[i];
		}
		if (found == null)
			throw new NoSuchAlgorithmException(TrustManagerFactory.getDefaultAlgorithm());
		defaultTrustManager = found;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		String host = NonsecureConnectionManager.getSSLConnectingHost();
		// Without a host no name check is possible, so the chain is refused before any other
		// check, and this refusal is never offered to the manager.
		if (host == null)
			throw new CertificateException(Messages.CicX509ThrustManager_hostnameNotSet);
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
			// Only the leaf certificate, chain[0], is matched against the host, and only after the
			// chain itself has passed.
			checkHostname(host, chain[0]);
		} catch (CertificateException e) {
			// Both a chain failure and a host name mismatch end up here; the original exception is
			// rethrown unless the manager allows the connection.
			if (!NonsecureConnectionManager.INSTANCE.continueConnectionWithInvalidCertificates(host, chain, authType, e))
				throw e;
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	/**
	 * The host must match a DNS name of the subject alternative names, or, when there are none,
	 * the common name of the subject. A name "*.domain" matches one label.
	 */
	private static void checkHostname(String host, X509Certificate certificate) throws CertificateException {
		// Set as soon as any DNS entry is seen; from then on the common name is ignored, even when
		// no DNS entry matched.
		boolean hasName = false;
		Collection altNames;
		try {
			altNames = certificate.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			throw new CertificateException(NLS.bind(Messages.CicX509ThrustManager_errorParsingCertificate, host), e);
		}
		if (altNames != null) {
			for (Iterator it = altNames.iterator(); it.hasNext();) {
				List altName = (List) it.next();
				// Each entry is a list holding the name type and then the value; other types, such
				// as IP addresses, are skipped.
				if (((Integer) altName.get(0)).intValue() == SAN_DNS_NAME) {
					hasName = true;
					if (matches(host, (String) altName.get(1)))
						return;
				}
			}
		}
		if (!hasName) {
			String cn = NonsecureConnectionManager.getCN(certificate.getSubjectX500Principal().getName());
			if (cn == null)
				throw new CertificateException(NLS.bind(Messages.CicX509ThrustManager_certificateIsMissingHostname, host));
			if (matches(host, cn))
				return;
		}
		throw new CertificateException(NLS.bind(Messages.CicX509ThrustManager_invalidCertificateHostname, host));
	}

	private static boolean matches(String host, String name) {
		name = name.toLowerCase();
		if (name.startsWith("*.")) { //$NON-NLS-1$
			int dot = host.indexOf('.');
			// Example: name *.b.c and host a.b.c. The host from its first dot is .b.c, which
			// equals the name without the star, so it matches. Host x.a.b.c gives .a.b.c and
			// fails. The test dot > 0 rejects a host that starts with a dot.
			return dot > 0 && host.substring(dot).equals(name.substring(1));
		}
		return host.equals(name);
	}
}
