package com.ibm.cic.common.core.internal.volrepo;

import org.eclipse.core.runtime.CoreException;

/**
 * An instance of this interface allows the construction of mounted disks.
 */
public interface IDiskMounterFactory {
	/**
	 * Create a mounted disk.
	 * @param needsTag true if the constructed disk needs to have a tag file.
	 * @param toFindDiskIndex the index of the disk to find.
	 * @return a new, mounted disk.
	 * @throws CoreException If an error occurs
	 */
	public DiskMounter mount(Boolean needsTag, Integer toFindDiskIndex) throws CoreException;
}
