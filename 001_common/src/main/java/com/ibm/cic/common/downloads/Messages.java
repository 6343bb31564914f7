/*
 * Keeps the texts of the download code, grouped by key prefix with a blank line between groups.
 * Statuses.ST fills them once, when the class initializes, from the bundle named below. The
 * private constructor leaves the static fields as the class's only use, so callers read them
 * directly.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

/**
 * Each public static String field is filled from the messages bundle by name when the class loads,
 * so a field must match a key in the bundle exactly.
 */
public class Messages extends NLS {
	/**
	 * Base name given to the initializer along with Messages.class, whose declared fields supply
	 * the keys to look up.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.downloads.messages"; //$NON-NLS-1$

	public static String ContentInfoUtil_digestMismatch;
	public static String ContentInfoUtil_noCommonDigest;

	public static String CredentialStoreParser_parsing_error;

	public static String DownloadInProgressManager_Downloaded_File_Not_Found;
	public static String DownloadInProgressManager_Move_To_Final_Destination_Failed;
	public static String DownloadInProgressManager_handle_moved_dip_file_to_morgue_failed;
	public static String DownloadInProgressManager_moved_dip_file_to_morgue;
	public static String DownloadInProgressManager_moved_dip_file_to_morgue_failed;
	public static String DownloadInProgressManager_removed_dip_file;
	public static String DownloadInProgressManager_removed_dip_file_failed;

	public static String NonsecureConnectionManager_FailedToParseCertificateSubject;
	public static String NonsecureConnectionManager_WarningNonsecureConnectionNoSubjectCommonName;
	public static String NonsecureConnectionManager_WarningNonsecureConnectionWithSubjectCommonName;

	public static String PreferencesHolder_format_exception;

	public static String ProgressMessage_rate;
	public static String ProgressMessage_rate_unknown_rate;
	public static String ProgressMessage_rate_unknown_total;

	public static String ResumeableDownloadSummaryStatus_retrieve_canceled_summary_msg;
	public static String ResumeableDownloadSummaryStatus_retrieve_failed_summary_msg;
	public static String ResumeableDownloadSummaryStatus_retrieve_intermediate_error_msg;
	public static String ResumeableDownloadSummaryStatus_retrieve_intermediate_msg;
	public static String ResumeableDownloadSummaryStatus_retrieve_intermediate_warning_msg;
	public static String ResumeableDownloadSummaryStatus_retrieve_succeeded_summary_msg;
	public static String ResumeableDownloadSummaryStatus_seen_count_times;
	public static String ResumeableDownloadSummaryStatus_time_elapsed;

	public static String ResumeableDownload_progress_verification;
	public static String ResumeableDownload_progress_verification_pct;
	public static String ResumeableDownload_retryCorruptRetrieval;
	public static String ResumeableDownload_retry_bad_digest_successful;
	public static String ResumeableDownload_task_downloading;
	public static String ResumeableDownload_task_progress;
	public static String ResumeableDownload_task_retry_downloading;

	public static String SocketMonitor_arrived;
	public static String SocketMonitor_waiting;

	public static String SuspendResume_retry;

	public static String TransferUtils_authenticationCanceled;
	public static String TransferUtils_failed_to_get_stream;
	public static String TransferUtils_no_download_handler;
	public static String TransferUtils_queryInfoFailedWithException;

	static {
		// The fields are assigned here, after their declarations, which is why none of them is
		// final. Reading any field first triggers this block.
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so that no instance is ever created; the class only holds static texts.
	 */
	private Messages() {
	}
}
