/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it cares
 * about; enter and exit receive the handler request, the other callbacks an Access.
 */
package com.ibm.cic.common.downloads;

/**
 * A download listener whose methods do nothing; subclasses override those they need.
 */
public abstract class AbstractDownloadListener implements IDownloadListener {

	public void enter(DownloadHandlerRequest request) {
	}

	/**
	 * A subclass overriding exit gets the result as a plain Object and must cast it to the type it
	 * expects.
	 */
	public void exit(DownloadHandlerRequest request, Object result) {
	}

	public void receivedUnauthorizedResponse(Access access) {
	}

	public void beforeSendRequest(Access access) {
	}

	public void sendRequestCanceled(Access access) {
	}

	public void sendRequestException(Access access, Exception exception) {
	}

	public void receivedResponse(Access access, Object response) {
	}

	public void openReadingStream(Access access) {
	}

	public void closeReadingStream(Access access) {
	}

	public void startReadingStream(Access access) {
	}

	public void endReadingStream(Access access) {
	}
}
