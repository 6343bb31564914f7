/*
 * Runs CredentialPromptConversation without a console. startConversation fills the fields from the
 * CredentialRequested, the test then sets field texts as a user would, and ok validates with
 * VALIDATOR and builds a CredentialInfo. Calls go in this order: start, edit the fields, then ok
 * or cancel; getCredentialInfo is read only after ok.
 */
package com.ibm.cic.common.core.console.shared.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.ICredentialValidator;

/**
 * The console form of a credential prompt.
 */
public class CredentialPromptConversationTest {

	/** refuses the user "wrong" */
	private static final ICredentialValidator VALIDATOR = new ICredentialValidator() {
		// Any other user id passes, including an empty one.
		public IStatus validate(CredentialInfo credentialInfo) {
			return "wrong".equals(credentialInfo.getUid()) ? new Status(IStatus.ERROR, "test", "refused") : Status.OK_STATUS; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	};

	@Test
	public void ftpUserFromUrlAnsweredAndNtlmDomain() {
		CredentialRequested ftp = new CredentialRequested("ftp", "h.example", 21, "ftp://bob@h.example", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The message holds "@DLG@" separators, and only the part before the first one comes back:
		// "Connect@DLG@more" gives "Connect".
		CredentialPromptConversation c = new CredentialPromptConversation(VALIDATOR, "Connect@DLG@more", ftp, null); //$NON-NLS-1$
		c.startConversation();
		assertEquals("Connect", c.getConnectMessage()); //$NON-NLS-1$
		// The user id field is filled from the user part of the ftp URL.
		assertEquals("bob", c.getUidText().getText()); //$NON-NLS-1$
		c.getPwdText().setText(" pw "); //$NON-NLS-1$
		c.getPersist().setSelection(true);
		assertTrue(c.ok().isOK());
		// The password is trimmed: " pw " becomes "pw".
		assertEquals("pw", c.getCredentialInfo().getPwd()); //$NON-NLS-1$
		assertTrue(c.getCredentialInfo().isPersist());

		CredentialRequested ntlm = new CredentialRequested("NTLM", "h.example", 80, "", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		c = new CredentialPromptConversation(VALIDATOR, "Connect", ntlm, null); //$NON-NLS-1$
		c.startConversation();
		c.getUidText().setText("ann"); //$NON-NLS-1$
		// The NTLM request has a domain field, and its text ends up in CredentialInfo.getDomain.
		c.getDomainText().setText("CORP"); //$NON-NLS-1$
		assertTrue(c.ok().isOK());
		assertEquals("CORP", c.getCredentialInfo().getDomain()); //$NON-NLS-1$
	}

	@Test
	public void refusedAndCanceled() {
		CredentialRequested http = new CredentialRequested("Basic", "h.example", 80, "realm", Boolean.FALSE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CredentialPromptConversation c = new CredentialPromptConversation(VALIDATOR, "Connect", http, null); //$NON-NLS-1$
		c.startConversation();
		c.getUidText().setText("wrong"); //$NON-NLS-1$
		// Refused by the validator: ok returns its ERROR and no CredentialInfo is kept.
		assertEquals(IStatus.ERROR, c.ok().getSeverity());
		assertNull(c.getCredentialInfo());
		c.cancel();
		// After cancel, the ok status has CANCEL severity.
		assertEquals(IStatus.CANCEL, c.getOkStatus().getSeverity());
	}
}
