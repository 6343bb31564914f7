/*
 * Answers every disk question from the properties of a tag file plus the folder it was found in,
 * and holds no other state.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.volrepo.DiskTagFile;

/**
 * A disk found at a location.
 */
public class MountedDisk implements IDiskMounter.IMountedDisk {

	private final DiskTagFile.DiskTagProperties properties;
	private final ICicLocation root;

	/**
	 * @param properties the properties of its tag file, with a disk set id and a valid disk number
	 * @param root the root folder of the disk
	 */
	public MountedDisk(DiskTagFile.DiskTagProperties properties, ICicLocation root) {
		this.properties = properties;
		this.root = root;
	}

	public int getDiskIndex() {
		// Tag files number disks from 1 while indexes start at 0, so disk number 3 gives index 2.
		return properties.getDiskNumber() - 1;
	}

	public String getDiskSetId() {
		return properties.getProperty("diskSetId"); //$NON-NLS-1$
	}

	public ICicLocation getRoot() {
		return root;
	}

	public String getDiskLayoutVersion() {
		return properties.getLayoutVersion();
	}

	public DiskTagFile.DiskTagProperties getDiskTagProperties() {
		return properties;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IDiskMounter.IMountedDisk))
			return false;
		IDiskMounter.IMountedDisk other = (IDiskMounter.IMountedDisk) obj;
		// String.valueOf turns a null set id into text, so two disks without a set id compare
		// equal instead of throwing. Any IMountedDisk implementation can be equal to this one.
		return getDiskIndex() == other.getDiskIndex() && String.valueOf(getDiskSetId()).equals(String.valueOf(other.getDiskSetId()))
				&& root.equals(other.getRoot());
	}

	@Override
	public int hashCode() {
		// The hash uses only the root and the index, both of which equals compares, so equal disks
		// hash alike.
		return root.hashCode() * 31 + getDiskIndex();
	}

	@Override
	public String toString() {
		return getDiskSetId() + " disk " + (getDiskIndex() + 1) + " at " + root; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
