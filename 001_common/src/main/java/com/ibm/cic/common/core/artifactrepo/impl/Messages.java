/*
 * Keeps the artifact repository texts as public static String fields, one per bundle key. The
 * static initializer sets them once, when the class is first used, by handing the bundle's base
 * name and this class to Statuses.ST. Callers then read a field directly, without any lookup call
 * of their own.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the artifact repositories. Each public static String field is filled from the messages
 * bundle by name when the class loads.
 */
public class Messages extends NLS {
	/**
	 * Dotted base name of the properties bundle in this package, with no file extension; it is
	 * given to the initializer together with this class.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.artifactrepo.impl.messages"; //$NON-NLS-1$

	/**
	 * Keys carrying a type prefix and an underscore are listed alphabetically first, then the
	 * lowercase keys without a prefix from add_artifact_failed_to_repo on. The field name itself
	 * is the lookup key.
	 */
	public static String AbstractContentLocator_downloadLocator;
	public static String AbstractPathReadArtifactRepository_NoSizeRecordedInAtocFor;
	public static String AddArtifactsProgress_fetching;
	public static String AddArtifactsProgress_fetchingFromDisk;
	public static String AddArtifactsProgress_fetchingFromDiskWithRate;
	public static String AddArtifactsProgress_fetchingWithRate;
	public static String AddArtifactsProgress_verifying;
	public static String ArtifactGroupUtil_get_artifact_intermediate_issues;
	public static String ArtifactListParser_Error_Parsing_Artifact_List;
	public static String ArtifactListParser_incompatible_version;
	public static String ArtifactTocParser_error_at_line;
	public static String ArtifactTocParser_error_at_line_column;
	public static String ArtifactTocParser_error_at_name_line;
	public static String ArtifactTocParser_error_at_name_line_column;
	public static String ArtifactTocParser_incompatible_version;
	public static String ArtifactTocReader_Ununiform_Content_Type;
	public static String ContentInfoComputation_actualContentInfoMissing;
	public static String ContentInfoComputation_mismatchedDownloadSize;
	public static String DownloadMonitor_server_responded;
	public static String DownloadMonitor_server_stalls;
	public static String Failed_to_parse_file;
	public static String TruncatedArtifactWarningExceptions_IgnoringEntry;
	public static String Util_class_for_extension_point_does_not_implement;
	public static String Util_failed_to_create_executable_extension;
	public static String Util_more_than_one_extension_for;
	public static String add_artifact_failed_to_repo;
	public static String add_artifacts_failed;
	public static String couldnt_determine_target_location;
	public static String create_artifact_toc_failed;
	public static String delete_file_failed;
	public static String download_validation_failed_expected_vs_downloaded;
	public static String download_validation_failed_locator_vs_downloaded;
	public static String exception;
	public static String exist_check_failed;
	public static String get_artifact_files_failed_multistatus;
	public static String get_shortname_failed;
	public static String get_shortname_toc_failed;
	public static String locator_does_not_exists;
	public static String locator_does_not_exists_in;
	public static String locator_does_not_exists_in_with_location;
	public static String locator_does_not_exists_with_location;
	public static String no_download_handler_available;
	public static String pre_download_validation_failed;
	public static String read_artifact_toc_failed;
	public static String task_computing_digests;
	public static String update_artifact_toc_failed;

	static {
		// Setting the fields from the bundle at class initialization is why none of them can be
		// final: they are assigned after declaration, by name, from outside the declaring code.
		// The first access to any field runs this block, so the fields are set before that first
		// read returns.
		Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
