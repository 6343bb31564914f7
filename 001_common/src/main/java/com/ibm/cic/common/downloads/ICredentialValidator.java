package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks credentials a user entered before the prompt is closed.
 */
public interface ICredentialValidator {

	/**
	 * @return OK when the credentials may be used, otherwise a status telling why not
	 */
	public IStatus validate(CredentialInfo credentialInfo);
}
