package com.ibm.cic.common.core.volrepo;

/**
 * Codes of the statuses of volume repositories.
 */
public interface IVolumeRepositoryStatusCodes {

	/** No disk tag file on the disk. */
	public static final int NO_DISK_TAG_FILE = 12;

	/** The disk tag file could not be read. */
	public static final int DISK_TAG_FILE_READ_FAILED = 13;

	/** The disk is not the disk expected: another disk set or another disk number. */
	public static final int WRONG_DISK = 15;

	/** The disk has another layout version than the disks before it. */
	public static final int WRONG_DISK_LAYOUT_VERSION = 16;
}
