package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;

/**
 * Asks the user for a user id and password. A GUI or the console supplies one through
 * {@link CredentialPrompter#setPrompter(ICredentialPrompter)}.
 */
public interface ICredentialPrompter {

	/**
	 * @param validator checks the entered credentials
	 * @param connectMessage the message to show, see {@link CredentialPrompter#createConnectMessage(CredentialRequested, CredentialInfo)}
	 * @param requested what credentials are asked for
	 * @param previous the credentials used before for this request, may be null
	 * @param ret a one-element array that receives the entered credentials when OK is returned
	 * @return OK with the credentials in <code>ret[0]</code>, CANCEL when the user canceled, or null
	 *         when nobody could be asked
	 */
	public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage, CredentialRequested requested,
			CredentialInfo previous, CredentialInfo[] ret);
}
