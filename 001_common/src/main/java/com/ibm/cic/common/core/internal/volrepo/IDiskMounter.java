/*
 * Declares the view of a mounted disk that mounters hand out: its index, the id of its disk set,
 * its root folder, its layout version and the properties read from its tag file.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.volrepo.DiskTagFile;

/**
 * Mounts the disks of a disk set.
 */
public interface IDiskMounter {

	/**
	 * A disk found at a location, as its tag file describes it. Two mounted disks are equal when
	 * they are the same disk of the same disk set at the same location.
	 */
	public interface IMountedDisk {
		/**
		 * @return the index of the disk, from 0
		 */
		public int getDiskIndex();

		public String getDiskSetId();

		/**
		 * @return the root folder of the disk
		 */
		public ICicLocation getRoot();

		public String getDiskLayoutVersion();

		public DiskTagFile.DiskTagProperties getDiskTagProperties();
	}
}
