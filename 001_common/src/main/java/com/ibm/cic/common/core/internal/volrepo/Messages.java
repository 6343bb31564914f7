/*
 * Keeps the volume repository texts, which Eclipse NLS sets directly rather than through
 * Statuses.ST.
 */
package com.ibm.cic.common.core.internal.volrepo;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the volume repositories.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.cic.common.core.internal.volrepo.messages"; //$NON-NLS-1$

	public static String DiskMount_bad_disk_tag_file;
	public static String DiskMount_failed_no_disk_tag_file;
	public static String DiskMount_reading_disk_tag_file_failed;
	public static String DiskMount_wrong_disk_layout_version;
	public static String DiskMount_wrong_disk_num;
	public static String DiskMount_wrong_disk_set_id;
	public static String VolumeSetReaderHelperViaMasterDisk_FailedToDetermineArtifactsOnMasterDisk;
	public static String task_determine_needed_disks;

	static {
		// NLS assigns each public static String field the value of the key with the same name. A
		// field whose key is missing gets a placeholder naming that key instead of staying null.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
