/*
 * Builds DiskMounters for one fixed root and disk set id, with mount turning a requested disk
 * index into the mounter's arguments.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.repository.ICicLocation;

import org.eclipse.core.runtime.CoreException;

/**
 * Mounts the disks of one disk set found from a root folder.
 */
public class DiskMounterFactory implements IDiskMounterFactory {

	/**
	 * Mounts whichever disk is at the root, of any disk set.
	 */
	public static final Integer ANY_DISK = Integer.valueOf(-1);

	private final boolean askForDisk1;
	private final ICicLocation root;
	private final String diskSetId;

	/**
	 * @param askForDisk1 whether the user is asked to insert a disk that is not there
	 * @param root the root folder of a disk of the set
	 * @param diskSetId the id of the disk set, null for any
	 */
	public DiskMounterFactory(boolean askForDisk1, ICicLocation root, String diskSetId) {
		this.askForDisk1 = askForDisk1;
		this.root = root;
		this.diskSetId = diskSetId;
	}

	/**
	 * @param needsTag not used: a disk always needs its tag file
	 * @param toFindDiskIndex the index of the disk at the root, {@link #ANY_DISK} for any disk of
	 *            any set, null for disk 1
	 */
	public DiskMounter mount(Boolean needsTag, Integer toFindDiskIndex) throws CoreException {
		// ANY_DISK ignores both the disk set id and askForDisk1, so the mounter accepts any disk
		// of any set and never asks.
		if (ANY_DISK.equals(toFindDiskIndex)) {
			return new DiskMounter(false, root, null, null, -1);
		}
		// Null means disk 1, index 0. Any other index passes through; e.g. 2 expects disk 3 of the
		// configured set at the root.
		int index = toFindDiskIndex == null ? 0 : toFindDiskIndex.intValue();
		return new DiskMounter(askForDisk1, root, null, diskSetId, index);
	}

	public String getRequestedDiskSetId() {
		return diskSetId;
	}

	public ICicLocation getCanonicalRootDir() {
		return root;
	}
}
