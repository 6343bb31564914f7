package com.ibm.cic.common.downloads;

/**
 * The outcome of a request that was given credentials, as reported back to the authenticator.
 */
public enum RequestStatus {
	/** The server refused the credentials. */
	UNAUTHORIZED,
	/** The request went through with the credentials. */
	SUCCEEDED,
	/** The user canceled the credential prompt. */
	ASK_CREDENTIAL_CANCELED,
	/** The request failed for another reason. */
	EXCEPTION
}
