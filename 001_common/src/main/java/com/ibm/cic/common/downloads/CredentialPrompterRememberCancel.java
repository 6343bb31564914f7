package com.ibm.cic.common.downloads;

import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Installs itself as the global credential prompter on construction, wrapping whatever prompter
 * was there; call forgetCancelations() to restore the earlier one.
 */
public class CredentialPrompterRememberCancel {

	private ICredentialPrompter previousPrompter;
	private LinkedHashSet canceledRequests = new LinkedHashSet();
	
	public CredentialPrompterRememberCancel() {
		previousPrompter = CredentialPrompter.INSTANCE.getPrompter();
		ICredentialPrompter rememberCancelPrompter = new ICredentialPrompter() { //Subclass
							
			//Logic in this class allows for "cancel all" in the credential dialog
			//
			//the instance remembers the previous prompter and installs a
			//"RememberCancelPrompter" in CredentialPrompter
			//the previous prompter could be null
			//
			//this "RememberCancelPrompter" (a subclass instance) keeps a list of canceled CredentialRequested (cancel list CL)
			//
			//Each time the prompter is asked for credentials: if the CredentialRequested is on CL,
			//cancel is returned
			//
			//If the CredentialRequested is not in CL, the request is forwarded to the
			//previousPrompter. If the returned status is cancel, the request is remembered in CL.
			//
			//forgetCancelations() puts the previous prompter back in place.
			//
			public IStatus askUserIdAndPassword(ICredentialValidator validator,
					String connectMessage, CredentialRequested requested,
					CredentialInfo previous, CredentialInfo[] ret) {
				/* already canceled a cred request for this URL, so cancel all for this URL */
				if (canceledRequests.contains(requested))
					return Status.CANCEL_STATUS;
				// With no earlier prompter there is nobody to ask, so null is returned instead of
				// a status; callers must tolerate a null result.
				if (previousPrompter == null)
					return null;
				/* forward to previous cred prompter, and remember if a cancel occurs */
				IStatus status = previousPrompter.askUserIdAndPassword(validator, connectMessage, requested, previous, ret);
				// Only a cancel is remembered, so later requests equal to this one are canceled
				// without prompting; other outcomes are asked again each time.
				if (status.matches(IStatus.CANCEL))
					canceledRequests.add(requested);
				return status;
			}};
		// This replaces the global prompter, so every credential request in the process goes
		// through this wrapper until forgetCancelations() runs.
		CredentialPrompter.INSTANCE.setPrompter(rememberCancelPrompter);
	}
	
	public boolean hasCancelations() {
		if (canceledRequests.size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Restores the earlier prompter, which may be null, but leaves the cancel list as it is, so
	 * hasCancelations() still reports earlier cancels.
	 */
	public void forgetCancelations() {
		CredentialPrompter.INSTANCE.setPrompter(previousPrompter);
	}

}
