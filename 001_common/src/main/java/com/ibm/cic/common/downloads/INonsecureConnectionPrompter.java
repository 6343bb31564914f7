package com.ibm.cic.common.downloads;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Asks the user whether to connect to a host whose certificate could not be verified.
 */
public interface INonsecureConnectionPrompter {

	/**
	 * @return 1 to connect and keep the choice in the preferences, 2 to connect for the rest of
	 *         the session, 3 to stay secure (do not connect), 4 to connect this time only
	 */
	public int promptEnterNonsecureSSLMode(String host, X509Certificate[] certChain, String authType,
			CertificateException lastCertException);
}
