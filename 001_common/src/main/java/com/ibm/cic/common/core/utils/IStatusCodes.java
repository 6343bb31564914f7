package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * Status templates of this plug-in that callers compare against by code, severity and plug-in
 * (not by message).
 */
public interface IStatusCodes {

	/**
	 * The downloaded content matched every digest it was compared with.
	 */
	public static final IStatus STATUS_OK_VALIDATION_DIGESTS_VALIDATED = Statuses.OK.get(25, Messages.IStatusCodes_digests_validated);

	/**
	 * The downloaded content was validated against the expected content information.
	 */
	public static final IStatus STATUS_OK_VALIDATION_EXPECTED_VS_DOWNLOADED = Statuses.OK.get(27, Messages.IStatusCodes_expected_vs_downloaded_validated);

	/**
	 * The downloaded content was validated against the content information of its locator.
	 */
	public static final IStatus STATUS_OK_VALIDATION_LOCATOR_VS_DOWNLOADED = Statuses.OK.get(28, Messages.IStatusCodes_locator_vs_downloaded_validated);
}
