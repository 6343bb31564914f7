package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * Class used to communicate with the user through a number of dialogs.
 * <p>
 * The actual communication is delegated to a {@link UserFeedbackProvider}.
 * When no provider is set, the default responses passed by the caller are
 * returned.
 */

public class UserFeedback {
	/**
	 * The provider that communicates with the user.
	 */
	private static UserFeedbackProvider theProvider = null;

	/**
	 * Make the constructor private so that the class can't be instantiated.
	 */
	private UserFeedback() {
		// Do nothing
	}

	/**
	 * Set the provider for communicating with the user.
	 * 
	 * @param provider
	 *            the new provider or <code>null</code> to use the default
	 *            responses
	 * 
	 * @return the previous provider (One can hope that it will be set back
	 *         before this one is garbage collected... or not.)
	 */
	static public UserFeedbackProvider setProvider(UserFeedbackProvider provider) {
		// The provider is a single static field shared by every caller, with no synchronization;
		// callers that swap it should restore the returned value.
		UserFeedbackProvider oldProvider = theProvider;
		theProvider = provider;
		return oldProvider;
	}

	/**
	 * Prompts the user to get approval for continuing (an operation)
	 * 
	 * @param status
	 *            the status whose information should be shown to the user for
	 *            them to confirm whether they are ready for the following
	 *            operation to begin.
	 * @param statusHasConfirmMessage
	 *            <code>true</code> if and only if the the status parameter has
	 *            a message facilitating verification of action from the user to
	 *            proceed with the following operation.
	 * @param defaultResponse
	 *            the response to return if no provider is set
	 * 
	 * @return <code>true</code> if the user chose to continue
	 */
	static public boolean isOkToContinue(IStatus status,
			boolean statusHasConfirmMessage, boolean defaultResponse) {
		// The provider is read twice, so a setProvider call from another thread in between can
		// leave it null at the call.
		if (theProvider == null) {
			return defaultResponse;
		} else {
			return theProvider.confirmWithUser(status, statusHasConfirmMessage);
		}
	}

	/**
	 * Prompts the user whether they should cancel an operation
	 * 
	 * @param msg
	 *            the message to show to the user
	 * @param defaultResponse
	 *            the response to return if no provider is set
	 * 
	 * @return <code>true</code> if the user chose to cancel
	 */
	static public boolean isOkToCancel(String msg, boolean defaultResponse) {
		if (theProvider == null) {
			return defaultResponse;
		} else {
			return theProvider.confirmCancelWithUser(msg);
		}
	}

	/**
	 * Get direction from the user on whether to keep or discard any downloaded
	 * artifacts at the point of cancellation.
	 * 
	 * @param status
	 *            status containing information on the particular
	 *            operation/download process to be cancelled.
	 * @param downloadedCount
	 *            number of artifacts downloaded up to the point of
	 *            cancellation.
	 * @param downloadedSize
	 *            download/footprint size of the downloaded artifacts (in bytes)
	 * @param defaultResponse
	 *            the response to return if no provider is set
	 * 
	 * @return <code>true</code> if the user chose to keep the downloaded
	 *         artifacts.
	 */
	static public boolean keepDownloadedArtifacts(IStatus status,
			int downloadedCount, long downloadedSize, boolean defaultResponse) {
		if (theProvider == null) {
			return defaultResponse;
		} else {
			return theProvider.keepDownloadedArtifacts(status, downloadedCount,
					downloadedSize);
		}
	}

	/**
	 * Issue an IStatus warning
	 * 
	 * @param status
	 *            status containing information to be shown to the user
	 * 
	 */
	public static void warning(CicMultiStatus status) {
		// With no provider a warning is dropped without a trace, and the status code is not
		// touched.
		if (theProvider == null) {
			return;
		}
		// Integer.MAX_VALUE as the code marks this as a warning for the provider; this overwrites
		// any code the caller set on the status.
		status.setCode(Integer.MAX_VALUE);
		// The confirmWithUser result is ignored, so a warning can show a dialog but never stop the
		// caller.
		theProvider.confirmWithUser(status, true);
	}
}
