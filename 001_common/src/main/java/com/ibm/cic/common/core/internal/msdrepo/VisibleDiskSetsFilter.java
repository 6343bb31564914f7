/*
 * Lists the disk sets that a filtered master setup disk view shows.
 */
package com.ibm.cic.common.core.internal.msdrepo;

import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;

/**
 * The disk sets of a master setup disk that a view shows.
 */
public class VisibleDiskSetsFilter {

	private final IVolumeAccessByDisk.IDiskSet[] diskSets;

	public VisibleDiskSetsFilter(IVolumeAccessByDisk.IDiskSet[] diskSets) {
		// The array is kept as given, and getDiskSets returns that same array.
		this.diskSets = diskSets;
	}

	public IVolumeAccessByDisk.IDiskSet[] getDiskSets() {
		return diskSets;
	}
}
