/*
 * Answers the JVM's requests for credentials. It turns each request into a CredentialRequested,
 * asks a private AbstractAuthenticator for a credential, and converts the result into a
 * PasswordAuthentication. Callers reach the one shared object through INSTANCE, and its
 * authenticator through getAuthenticator.
 */
package com.ibm.cic.common.downloads;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import com.ibm.cic.common.downloads.handlerImpl.AbstractAuthenticator;

/**
 * The JVM's {@link Authenticator} while a SOCKS proxy is in use (see
 * AuthenticationContext.SocksAuthenticationContext): the JVM asks it for the proxy's user name and
 * password, and it answers through an {@link AbstractAuthenticator} (cache, credential store,
 * prompter).
 */
public class JavaProxyAuthenticator extends Authenticator {

	/**
	 * This is the only instance, because the constructor is private.
	 */
	public static final JavaProxyAuthenticator INSTANCE = new JavaProxyAuthenticator();

	private final AbstractAuthenticator authenticator = new AbstractAuthenticator() {
		protected String getTraceName() {
			return "JavaProxyAuthenticator"; //$NON-NLS-1$
		}
	};

	private JavaProxyAuthenticator() {
	}

	public AbstractAuthenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * @return the credentials for the requesting host, or null when there are none (no host info
	 *         added for the host, or the prompt was canceled)
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		// The requestor type becomes a Boolean that is true only when the JVM asks on behalf of a
		// proxy rather than the target server.
		CredentialRequested requested = new CredentialRequested(getRequestingScheme(), getRequestingHost(), getRequestingPort(),
				getRequestingPrompt(), Boolean.valueOf(getRequestorType() == RequestorType.PROXY));
		AbstractAuthenticator.CredentialResult result = authenticator.getCredentials(requested, true);
		// A null or non-OK result means no credentials. Returning null tells the JVM to go on
		// without authenticating.
		if (result == null || !result.getStatus().isOK())
			return null;
		CredentialInfo credInfo = result.getCredentialInfo();
		if (credInfo == null || !credInfo.isSomething())
			return null;
		String user = credInfo.getUid();
		// A non-empty domain is put in front with a backslash, so domain dom and user jo give the
		// name dom\jo.
		if (credInfo.getDomain() != null && credInfo.getDomain().length() > 0)
			user = credInfo.getDomain() + '\\' + user;
		// A missing password becomes an empty char array, because PasswordAuthentication needs a
		// password array.
		String pwd = credInfo.getPwd() != null ? credInfo.getPwd() : ""; //$NON-NLS-1$
		return new PasswordAuthentication(user, pwd.toCharArray());
	}
}
