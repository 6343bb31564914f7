package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CredentialPromptConversation {
	
	/**
	 * This token separates the connect message from the dialog message.
	 */
	private static final String DIALOG_MESSAGE_TOKEN = "@DLG@"; //$NON-NLS-1$
	
	public static class SimpleCheckBox {
		private boolean selected;
		public SimpleCheckBox() {		
		}
		public boolean getSelection() {
			return selected;
		}
		public void setSelection(boolean checked) {
			selected = checked;
		}
		public String toString() {
			return getSelection() ? "[x]" : "[ ]"; //$NON-NLS-1$//$NON-NLS-2$
		}
	}
	public static class SimpleTextBox {
		private	String text = ""; //$NON-NLS-1$
		
		public SimpleTextBox(){
		} 
		public String getText() {
			return text; 
		}
		public void setText(String text) {
			this.text = text;
		}
		public boolean isNonEmptyText() {
			if (text.length()>0) {
				return true;
			} else {
				return false;
			}
		}
		public String toString() {
			return getText();
		}
		
	}
	private SimpleTextBox uidText;
	private SimpleTextBox pwdText;
	private SimpleTextBox domainText;
	private SimpleCheckBox persist;
	private SimpleTextBox messageLink;
	private final ICredentialValidator validator;
	private String connectMessage;
	private String dialogMessage;
	private IStatus status;
	private final CredentialRequested requested;
	private final CredentialInfo previousCredentialInfo;
	private CredentialInfo credentialInfo;

	public CredentialPromptConversation(ICredentialValidator validator, String connectMessage, 
			CredentialRequested requested, 
			CredentialInfo previous) {
		this.validator = validator;
		this.requested = requested;
		// Previous info that holds nothing is treated as no previous info, so it neither sets the
		// defaults nor the persist flag.
		if (previous==null || !previous.isSomething()) {
			this.previousCredentialInfo = null;
		} else {
		    this.previousCredentialInfo = previous;
		}		
		this.setupMessages(connectMessage);
	}
	
	/**
	 * Parse the message into an explanation of the URL and dialog 
	 * @param message in the format "&lt;connect message&gt;@DLG@&lt;dialog message&gt;",
	 * where the dialog part is optional
	 */
	private void setupMessages(String message) {
		int index = message.indexOf(DIALOG_MESSAGE_TOKEN);
		if (index==-1) {
			connectMessage = message;
		} else {
			connectMessage = message.substring(0,index);
			// The dialog message stays null when nothing follows the token, so "text@DLG@" yields
			// no links box.
			if (message.length() > connectMessage.length()+DIALOG_MESSAGE_TOKEN.length()) {
				// else empty
			    dialogMessage = message.substring(index+DIALOG_MESSAGE_TOKEN.length());
			}
		}
		
	}
	
	/**
	 * @return the connect message, i.e. the part before the dialog message token
	 */
	public String getConnectMessage() {
		return connectMessage;
	}

	public SimpleCheckBox getPersist() {
		return persist;
	}

	/**
	 * Must run before the getters and ok(); it creates the boxes they return or read.
	 */
	public void startConversation() {
		uidText = new SimpleTextBox();
		String uidDefault = null;
		String pwDefault = null;
		if (previousCredentialInfo!=null) {
			uidDefault = previousCredentialInfo.getUid();
		} else {
			// Without earlier credentials, only FTP gets a default user: one taken from the user
			// info in the realm, otherwise "anonymous".
			if (AuthenticationSchemeUtil.isFTPScheme(requested.getScheme())) {
				// The result is read as [user, password]; the password entry may be null.
				String [] userInfo = UrlUserInfoUtil.getUsernameAndPassword(requested.getRealm());
				if (userInfo != null){
					assert userInfo[0] != null;
					uidDefault = userInfo[0];
					pwDefault = userInfo[1];
				} else {
					uidDefault = "anonymous"; //$NON-NLS-1$
				}
				if (uidDefault!=null) {
					uidText.setText(uidDefault);
				}
			}
		}
		
		pwdText = new SimpleTextBox();
		if (pwDefault!=null) {
			pwdText.setText(pwDefault);
		}
		// The domain box exists only for NTLM, and ok() reads it under the same check.
		if (needsDomain()) {
			domainText = new SimpleTextBox();
		}
		persist = new SimpleCheckBox();
		if (previousCredentialInfo!=null) {
			persist.setSelection(previousCredentialInfo.isPersist());
		}
		if (dialogMessage!=null) {
			messageLink = new SimpleTextBox();
			messageLink.setText(dialogMessage);
		}
		// Writes the defaults again last, so a previous user name is also filled in, since the FTP
		// branch alone sets it early.
		if (uidDefault!=null) {
			uidText.setText(uidDefault);
			if (pwDefault!=null) {
				pwdText.setText(pwDefault);
			}
		}
	}
	public boolean needsDomain() {
		if (requested==null) {
			return false;
		} else if (AuthenticationSchemeUtil.isNTLMScheme(requested.getScheme())) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * @return the domain text widget. Only present if {@link #needsDomain()} is true. Null otherwise
	 */
	public SimpleTextBox getDomainText() {
		return domainText;
	}
	/**
	 * @return the links text widget. Only present if a dialog message was given. Null otherwise
	 */
	public SimpleTextBox getLinksText() {
		return messageLink;
	}
	/**
	 * @return non-null after {@link #startConversation()}.
	 */
	public SimpleTextBox getUidText() {
		return uidText;
	}

	/**
	 * @return non-null after {@link #startConversation()}.
	 */
	public SimpleTextBox getPwdText() {
		return pwdText;
	}
	
	/**
	 * Values are trimmed, so surrounding blanks in a typed password are dropped before validation.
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
		// Any status other than ERROR, including warnings, counts as accepted and stores the
		// credentials; an earlier accepted result survives a later failure.
		status = validator.validate(tempCredentialInfo);
		// if the credentials failed we still want to return the status that
		// failed but only keep them if they are ok
		if (!status.matches(IStatus.ERROR)) {
		    // the credentials were valid
		    credentialInfo = tempCredentialInfo;
		}
		return status;
	}
	/**
	 * Sets the status as CANCEL
	 */
	public void cancel() {
		// Leaves any credentials stored by an earlier ok() in place; only the status changes.
		this.status = Status.CANCEL_STATUS;
	}
	
	/**
	 * @return Returns null if #ok() was not previously called, or if it did not result in
	 * valid credentials.
	 */
	public CredentialInfo getCredentialInfo() {
		return credentialInfo;
	}

	/**
	 * @return Returns null if #ok() was not previously called, otherwise it returns the status.
	 * If usr cancel, the Status is CANCEL otherwise if it is non- null, then it should be used
	 * to determine if the communication was accepted. 
	 */
	public IStatus getOkStatus() {
		return status;
	}

}
