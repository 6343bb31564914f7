/*
 * Classifies the statuses of content look-ups and downloads by code, severity and attached
 * exception. isContentNotFound walks the whole status tree recursively. isAuthenticationCanceled
 * checks a code and then the underlying exception. isEqualByCodeSeverityPlugin compares a status
 * with a template.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.utils.IStatusCodes;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.downloads.DownloadCanceledException;

import java.io.FileNotFoundException;

import org.eclipse.core.runtime.IStatus;

/**
 * Tests on the statuses of content look-ups and downloads, with the status templates of
 * {@link IStatusCodes}.
 */
public class StatusCodes implements IStatusCodes {

	private StatusCodes() {
	}

	/**
	 * @return true if the status tells that the content (a file, an artifact) does not exist: it
	 *         carries a FileNotFoundException, or it or a child is the does-not-exist status of a
	 *         content locator (code {@link #DOES_NOT_EXIST})
	 */
	public static boolean isContentNotFound(IStatus status) {
		if (status == null)
			return false;
		// Either a non-OK status with code DOES_NOT_EXIST or a FileNotFoundException found under
		// the status is enough.
		if (status.getCode() == DOES_NOT_EXIST && status.getSeverity() != IStatus.OK
				|| MultiStatusUtil.getStatusOnSubException(status) instanceof FileNotFoundException)
			return true;
		// Children are searched depth-first, so one not-found child anywhere in a multi-status
		// makes the whole status a not-found one.
		for (IStatus child : status.getChildren()) {
			if (isContentNotFound(child))
				return true;
		}
		return false;
	}

	/** The code of the does-not-exist status of content locators (AbstractContentLocator.makeDoesNotExistStatus). */
	private static final int DOES_NOT_EXIST = 1;

	/**
	 * @return true if the status tells that the content exists
	 */
	public static boolean isContentFound(IStatus status) {
		// Only OK severity counts; a warning or info status gives false.
		return status != null && status.isOK();
	}

	/**
	 * @return true if the status tells that the user canceled an authentication prompt
	 */
	public static boolean isAuthenticationCanceled(IStatus status) {
		if (status == null) {
			return false;
		}
		// TransferUtils.convertDownloadCancelToStatus reports it as an error with code 200
		if (status.getCode() == 200 && status.matches(IStatus.ERROR))
			return true;
		// Otherwise the exception under the status decides: only a DownloadCanceledException with
		// the authentication reason counts, and other cancel reasons give false.
		Throwable t = MultiStatusUtil.getStatusOnSubException(status);
		return t instanceof DownloadCanceledException
				&& ((DownloadCanceledException) t).getReasonCode() == DownloadCanceledException.REASON_AUTHENTICATION_CANCELED;
	}

	/**
	 * @return true if both statuses have the same code, severity and plug-in
	 */
	public static boolean isEqualByCodeSeverityPlugin(IStatus status, IStatus template) {
		// Message and exception are not compared; plug-in ids are compared with equals, two nulls
		// count as equal, and a null status or template gives false.
		return status != null && template != null && status.getCode() == template.getCode()
				&& status.getSeverity() == template.getSeverity()
				&& (status.getPlugin() == null ? template.getPlugin() == null : status.getPlugin().equals(template.getPlugin()));
	}
}
