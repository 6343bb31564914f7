package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * Communicates with the user on behalf of {@link UserFeedback}. An application (a wizard, the
 * console) sets its own implementation through {@link UserFeedback#setProvider(UserFeedbackProvider)}.
 */
public interface UserFeedbackProvider {

	/**
	 * Shows the status to the user and asks whether to continue.
	 * 
	 * @param status
	 *            the information to show
	 * @param statusHasConfirmMessage
	 *            <code>true</code> if the status message itself asks the user to confirm
	 * @return <code>true</code> if the user chose to continue
	 */
	public boolean confirmWithUser(IStatus status, boolean statusHasConfirmMessage);

	/**
	 * Asks the user whether to cancel an operation.
	 * 
	 * @param msg
	 *            the message to show
	 * @return <code>true</code> if the user chose to cancel
	 */
	public boolean confirmCancelWithUser(String msg);

	/**
	 * Asks the user whether to keep the artifacts downloaded before a cancel.
	 * 
	 * @param status
	 *            the operation being canceled
	 * @param downloadedCount
	 *            number of artifacts downloaded so far
	 * @param downloadedSize
	 *            their size in bytes
	 * @return <code>true</code> to keep the downloaded artifacts
	 */
	public boolean keepDownloadedArtifacts(IStatus status, int downloadedCount, long downloadedSize);
}
