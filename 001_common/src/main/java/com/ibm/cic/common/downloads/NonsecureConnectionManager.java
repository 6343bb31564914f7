/*
 * Decides whether an SSL connection may go on when its server certificate fails validation, and
 * owns the shared SSL context used for such connections. The decision in
 * continueConnectionWithInvalidCertificates goes in a fixed order: the session-wide flag in
 * NonsecureConnectionSessionState, then the stored preference read through PreferencesHolder, then
 * the registered NonsecureConnectionPrompter. Every accepted connection logs a warning naming the
 * host and, when it can be parsed, the certificate's subject common name. The SSL context is built
 * lazily and shares the instance lock with the listener list. dropConnections tells listeners to
 * close their connections, invalidates cached sessions and discards the context.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.CicX509TrustManager;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.logging.Logger;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Singleton that knows whether to allow nonsecure connections. Centralized
 * management of nonsecure connections.
 */
public class NonsecureConnectionManager {
	static final Logger log = Logger.getLogger(NonsecureConnectionManager.class, ComIbmCicCommonCorePlugin.getDefault());
	
	public static final NonsecureConnectionManager INSTANCE = new NonsecureConnectionManager();
	
	@SuppressWarnings("unchecked")
	private static ThreadLocal perThreadHost = new ThreadLocal();
	
	/**
	 * Usage pattern to help ensure we drop all our cached connections as needed:
	 * <pre>
	 *   BEGIN {
	 *     manager.addListener(listener);
	 *   }
	 *   FINALLY {
	 *     manager.removeListener(listener);
	 *   }
	 * </pre>
	 */
	public interface IDropConnectionsListener {
		/**
		 * Called when connections should be closed. This is called during dropConnections().
		 */
		public void dropConnections();
	}
	
	
	/** lazily set */
	private SSLContext sslContext;
	
	/**
	 * Guarded by this instance's lock; duplicates are kept, so a listener added twice is called
	 * twice by dropConnections.
	 */
	private final ArrayList listeners = new ArrayList();
	
	private NonsecureConnectionManager() {
	}
	
	private static SSLContext createSSLContext() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		// The context is created for TLS 1.3, and the one CicX509TrustManager makes every trust
		// decision; the null arguments leave key managers and the random source to the platform
		// defaults.
		SSLContext context = SSLContext.getInstance("TLSv1.3");
		context.init(null, new TrustManager[] {new CicX509TrustManager()}, null);
		return context;
	}

	/**
	 * Built once on first use and reused until dropConnections sets it back to null, so the next
	 * call after a drop builds a new context.
	 */
	public synchronized SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		if (sslContext == null) {
			sslContext = createSSLContext();
		}
		return sslContext;
	}
	
	/**
	 * Call prior to connecting to record the host for the current thread.
	 */
	public static void onBeforeSSLConnect(String host) {
		// A null host throws NullPointerException here; lowercasing means readers of
		// getSSLConnectingHost get the same string however the caller spelled the host.
		host = host.toLowerCase(); // lowercase the host
		perThreadHost.set(host);
	}
	
	/**
	 * Call once we've completed the SSL connection.
	 */
	public static void onPostSSLConnect() {
		// Call this in a finally block so that a failed handshake does not leave the host set for
		// the thread's next use.
		perThreadHost.set(null);
	}
	
	/**
	 * Returns the host recorded for the current thread.
	 * Will be non-null if during an SSL connection.
	 */
	public static String getSSLConnectingHost() {
		return (String)perThreadHost.get();
	}
	
	public synchronized void addListener(IDropConnectionsListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeListener(IDropConnectionsListener listener) {
		listeners.remove(listener);
	}
	
	public synchronized void dropConnections() {
		log.debug("dropping connections"); //$NON-NLS-1$
		
		// go through all the listeners & have them drop their connections
		for (Iterator it = listeners.iterator(); it.hasNext(); ) {
			IDropConnectionsListener listener = (IDropConnectionsListener)it.next();
			listener.dropConnections();
		}
		
		if (sslContext != null) {
			SSLSessionContext sessionContext = sslContext.getClientSessionContext();
			if (sessionContext != null) {
				// Invalidating every cached client session makes the next connection do a full
				// handshake, and so run the trust check again, instead of resuming an earlier
				// session.
				for (Enumeration eids = sessionContext.getIds(); eids.hasMoreElements(); ) {
					byte[] id = (byte[])eids.nextElement();
					SSLSession session = sessionContext.getSession(id);
					if (session != null) { // session may no longer be available
						session.invalidate();
					}
				}
			}
			
			// Discarding the context means getSSLContext creates a new one with an empty session
			// cache.
			sslContext = null;
		}
	}

	/**
	 * Synchronized, so concurrent failing connections are prompted one at a time, and a
	 * session-wide answer given to the first is seen by the ones waiting. Returns true to accept
	 * the certificates and false to refuse them.
	 */
	public synchronized boolean continueConnectionWithInvalidCertificates(String host, X509Certificate[] certificates, String authType, CertificateException ce) {
		NonsecureConnectionSessionState sessionState = NonsecureConnectionSessionState.INSTANCE;
		if (sessionState.isNonsecureMode()) {
			warnNonsecureConnection(host, certificates, authType, ce);
			return true;
		}
		
		// Once response 1 below has stored the preference, later calls return here without
		// prompting.
		if (PreferencesHolder.INSTANCE.isSSLNonsecureMode()) {
			warnNonsecureConnection(host, certificates, authType, ce);
			return true;
		}
		
		
		NonsecureConnectionPrompter prompterHolder = NonsecureConnectionPrompter.INSTANCE;
		INonsecureConnectionPrompter prompter = prompterHolder.getPrompter();
		// With no prompter registered and neither flag set, invalid certificates are always
		// refused.
		if (prompter == null) {
			log.debug("No nonsecure connection prompter registered"); //$NON-NLS-1$
			return false;
		}
		
		int response = prompter.promptEnterNonsecureSSLMode(host, certificates, authType, ce);
		// Example: the user picks response 2, the session flag is set, and every later call in
		// this process returns at the first check.
		if (response == 2) { // nonsecure for the rest of the session
			warnNonsecureConnection(host, certificates, authType, ce);
			sessionState.setNonsecureMode(true);
			return true;
		}
		if (response == 4) { // this connection only
			warnNonsecureConnection(host, certificates, authType, ce);
			return true;
		}
		if (response == 1) { // nonsecure mode stored in the preferences
			CicPreferenceManager prefMan = CicPreferenceManager.getInstance();
			// If the preference manager is unavailable, nothing is stored, but this connection is
			// still accepted.
			if (prefMan != null) {
				prefMan.setBoolean(ICicPreferenceConstants.SSL_NONSECURE_MODE, true);
			}
			
			warnNonsecureConnection(host, certificates, authType, ce);
			return true;
		}
		
		assert response == 3;
		return false;
	}

	private void warnNonsecureConnection(String host, X509Certificate[] certificates, String authType, CertificateException ce) {
		// Assumes a non-empty array; only the first certificate's subject is reported.
		X509Certificate certificate = certificates[0];
		X500Principal subjectDNP = certificate.getSubjectX500Principal();
		String subjectCN = getSubjectCN(subjectDNP);
		if (subjectCN == null) {
			log.warning(Messages.NonsecureConnectionManager_FailedToParseCertificateSubject, subjectDNP.getName());
			log.warning(Messages.NonsecureConnectionManager_WarningNonsecureConnectionNoSubjectCommonName, host, ce);
		} else {
			log.warning(Messages.NonsecureConnectionManager_WarningNonsecureConnectionWithSubjectCommonName, host, subjectCN, ce);
		}
	}

	private String getSubjectCN(X500Principal subjectDNP) {
		if (subjectDNP == null) {
			return null;
		}
		
		String subjectCN = getCN(subjectDNP.getName());
		return subjectCN;
	}
	
	private static final String LITERAL_DNEQ = "CN="; //$NON-NLS-1$

	/**
	 * Return the common name portion of a Distinguished Name.
	 * @param principalName
	 * @return CN portion of a distinguished name, or null if there is none
	 */
	public static String getCN(String principalName) {
		if (principalName == null) {
			return null;
		}
		
		String name = principalName;
		// Takes the first "CN=" found anywhere in the name and matches it case-sensitively; a name
		// without one gives null.
		int index = name.indexOf(LITERAL_DNEQ);
		if (index == -1) {
			return null;
		}
		CharSequence rest = name.subSequence(index + LITERAL_DNEQ.length(), name.length());
		
		int c; // unicode value
		index = eatWS(rest, 0);
		// A backslash skips the character after it, so an escaped comma doesn't end the value; the
		// first unescaped comma, or the end of the string, does.
		loop: for (; index < rest.length(); index++) {
			c = rest.charAt(index);
			if (c == '\\') { // ESCAPE
				index++; // eat next char
				continue;
			}
			if (c == ',') { // COMMA
				break loop;
			}
		} 
		
		// Example: "CN=Foo\, Inc, O=Bar" leaves rest = "Foo\, Inc, O=Bar"; the scan skips the
		// escaped comma and stops at index 9, so the result is "Foo\, Inc" with its backslash
		// kept.
		return rest.subSequence(0, index).toString().trim();
	}
	
	private static int eatWS(CharSequence chars, int i) {
		final int len = chars.length();
		while (i < len && isWS(chars.charAt(i))) {
			i++;
		}
		return i;
	}
	
	/** only a space counts as whitespace */
	private static boolean isWS(char c) {
		if (c == ' ') {
			return true;
		}
		return false;
	}

	
	
}
