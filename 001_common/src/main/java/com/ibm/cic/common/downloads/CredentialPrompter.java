/*
 * Keeps the process-wide prompter in a singleton, with synchronized access so a prompter set on
 * one thread is seen by downloads on others, and builds the text shown when credentials are asked
 * for.
 */
package com.ibm.cic.common.downloads;

import org.eclipse.osgi.util.NLS;

import com.ibm.cic.common.core.auth.Messages;

/**
 * Holds the {@link ICredentialPrompter} of the process. There is none until the caller (a GUI or
 * the console) sets one.
 */
public class CredentialPrompter {

	public static final CredentialPrompter INSTANCE = new CredentialPrompter();

	private ICredentialPrompter prompter;

	private CredentialPrompter() {
	}

	/**
	 * @return the current prompter, or null when none is set
	 */
	public synchronized ICredentialPrompter getPrompter() {
		return prompter;
	}

	public synchronized void setPrompter(ICredentialPrompter prompter) {
		this.prompter = prompter;
	}

	/**
	 * @return the message telling the user what the credentials are for: host, port and realm
	 */
	public String createConnectMessage(CredentialRequested requested, CredentialInfo previous) {
		String location = requested.getHost();
		// A port of -1 means none is known: host "h" with port 8080 gives "h:8080", with -1 just
		// "h".
		if (requested.getPort() != -1)
			location = location + ':' + requested.getPort();
		String message;
		// A null proxy flag counts as not a proxy and picks the server message.
		if (Boolean.TRUE.equals(requested.isProxy()))
			message = NLS.bind(Messages.CredentialPrompter_connectProxy, location, requested.getRealm());
		else
			message = NLS.bind(Messages.CredentialPrompter_connect, location, requested.getRealm());
		return message;
	}
}
