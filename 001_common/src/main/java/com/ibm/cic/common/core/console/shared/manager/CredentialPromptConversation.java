/*
 * Models a console credential prompt as plain text boxes and a check box that a caller fills in
 * between startConversation and either ok or cancel. The constructor splits the connect message at
 * a token into the text shown before the prompt and an optional dialog message. startConversation
 * must run first, because it creates the boxes that the getters return and that ok reads. It
 * pre-fills the user id from earlier credentials or, for FTP, from the realm. ok trims the fields
 * and builds a CredentialInfo for the validator, keeping it only when the result is not an error,
 * while cancel records a cancel status instead.
 */
package com.ibm.cic.common.core.console.shared.manager;

import com.ibm.cic.common.downloads.AuthenticationSchemeUtil;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.ICredentialValidator;
import com.ibm.cic.common.downloads.UrlUserInfoUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CredentialPromptConversation {

	/**
	 * This token separate message to show in a dialog and sub string of
	 * connectMessage
	 */
	private static final String DIALOG_MESSAGE_TOKEN = "@DLG@"; //$NON-NLS-1$

	public static class SimpleTextBox {
		private String text = ""; //$NON-NLS-1$

		public SimpleTextBox() {
			super();
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isNonEmptyText() {
			if (text.length() > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	public static class SimpleCheckBox {
		private boolean selected;

		public SimpleCheckBox() {
			super();
		}

		public boolean getSelection() {
			return selected;
		}

		public void setSelection(boolean checked) {
			this.selected = checked;
		}

		@Override
		public String toString() {
			return getSelection() ? "[x]" : "[ ]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private SimpleTextBox uidText;
	private SimpleTextBox pwdText;
	private SimpleTextBox domainText;
	private SimpleCheckBox persist;

	private SimpleTextBox messageLink;

	private ICredentialValidator validator;
	private String connectMessage;
	private String dialogMessage;
	private IStatus status;

	private CredentialRequested requested;
	private CredentialInfo previousCredentialInfo;
	private CredentialInfo credentialInfo;

	public CredentialPromptConversation(ICredentialValidator validator, String connectMessage,
			CredentialRequested requested, CredentialInfo previous) {
		this.validator = validator;
		this.requested = requested;
		// Earlier credentials count only when isSomething() is true; otherwise neither the uid nor
		// the persist box is pre-filled from them.
		previousCredentialInfo = (previous != null && previous.isSomething()) ? previous : null;
		setupMessages(connectMessage);
	}

	/**
	 * Example: "Connect@DLG@See help" gives connectMessage "Connect" and dialogMessage "See help";
	 * "Connect@DLG@" leaves dialogMessage null, and a message without the token becomes the
	 * connect message whole.
	 */
	private void setupMessages(String message) {
		int index = message.indexOf(DIALOG_MESSAGE_TOKEN);
		if (index == -1) {
			connectMessage = message;
		} else {
			connectMessage = message.substring(0, index);
			if (message.length() > (connectMessage.length() + DIALOG_MESSAGE_TOKEN.length())) {
				dialogMessage = message.substring(index + DIALOG_MESSAGE_TOKEN.length());
			}
		}
	}

	public String getConnectMessage() {
		return connectMessage;
	}

	public SimpleCheckBox getPersist() {
		return persist;
	}

	public void startConversation() {
		uidText = new SimpleTextBox();

		String uidDefault = null;
		String pwDefault = null;

		// Earlier credentials win; only without them, and only for FTP, do defaults come from the
		// user info in the realm, falling back to user "anonymous" with no password.
		if (previousCredentialInfo != null) {
			uidDefault = previousCredentialInfo.getUid();
		} else if (AuthenticationSchemeUtil.isFTPScheme(requested.getScheme())) {
			String[] userInfo = UrlUserInfoUtil.getUsernameAndPassword(requested.getRealm());
			if (userInfo != null) {
				assert (userInfo[0] != null);
				uidDefault = userInfo[0];
				pwDefault = userInfo[1];
			} else {
				uidDefault = "anonymous"; //$NON-NLS-1$
			}
			if (uidDefault != null) {
				uidText.setText(uidDefault);
			}
		}

		pwdText = new SimpleTextBox();
		if (pwDefault != null) {
			pwdText.setText(pwDefault);
		}

		// The domain box exists only for NTLM, so getDomainText returns null for other schemes.
		if (needsDomain()) {
			domainText = new SimpleTextBox();
		}

		persist = new SimpleCheckBox();
		if (previousCredentialInfo != null) {
			persist.setSelection(previousCredentialInfo.isPersist());
		}

		if (dialogMessage != null) {
			messageLink = new SimpleTextBox();
			messageLink.setText(dialogMessage);
		}

		// The previous-credential branch only reads the uid, so the box is filled here; for FTP
		// this writes the same values again.
		if (uidDefault != null) {
			uidText.setText(uidDefault);
			if (pwDefault != null) {
				pwdText.setText(pwDefault);
			}
		}
	}

	public boolean needsDomain() {
		if (requested != null) {
			if (AuthenticationSchemeUtil.isNTLMScheme(requested.getScheme())) {
				/*
				 * server is looking for domain
				 */
				return true;
			}
		}
		return false;
	}

	public SimpleTextBox getDomainText() {
		return domainText;
	}

	public SimpleTextBox getLinksText() {
		return messageLink;
	}

	public SimpleTextBox getUidText() {
		return uidText;
	}

	public SimpleTextBox getPwdText() {
		return pwdText;
	}

	/**
	 * All boxes are read here, so startConversation must have run; the domain is read only under
	 * the same needsDomain test that created its box.
	 */
	public IStatus ok() {
		String uid = uidText.getText().trim();
		String pwd = pwdText.getText().trim();

		CredentialInfo tempCredentialInfo = new CredentialInfo();
		tempCredentialInfo.setUid(uid);
		tempCredentialInfo.setPwd(pwd);

		if (needsDomain()) {
			String domain = domainText.getText().trim();
			tempCredentialInfo.setDomain(domain);
		}

		tempCredentialInfo.setPersist(persist.getSelection());

		status = validator.validate(tempCredentialInfo);
		// Warning or info results still accept the credentials; on an error, any credentialInfo
		// from an earlier successful call stays in place.
		if (!status.matches(IStatus.ERROR)) {
			credentialInfo = tempCredentialInfo;
		}

		return status;
	}

	/**
	 * credentialInfo is left as it was; afterwards getOkStatus returns CANCEL_STATUS.
	 */
	public void cancel() {
		status = Status.CANCEL_STATUS;
	}

	public CredentialInfo getCredentialInfo() {
		return credentialInfo;
	}

	public IStatus getOkStatus() {
		return status;
	}

}
