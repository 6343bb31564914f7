/*
 * Defines a disk as a disk set plus a number from 1, with value equality. getDiskSetsWithCount
 * visits every artifact of a repository and builds new DiskSet copies. Each copy's count is the
 * highest disk number on which one of its artifacts was reported.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Disks of disk sets.
 */
public class DiskUtil {

	/**
	 * A disk: equal to the disk with the same number in an equal disk set.
	 */
	public static class Disk implements IVolumeAccessByDisk.IDisk {
		private final IVolumeAccessByDisk.IDiskSet diskSet;
		private final int diskNumber;

		/**
		 * @param diskSet
		 * @param diskNumber from 1
		 */
		public Disk(IVolumeAccessByDisk.IDiskSet diskSet, int diskNumber) {
			this.diskSet = diskSet;
			this.diskNumber = diskNumber;
		}

		public int getDiskNumber() {
			return diskNumber;
		}

		/**
		 * A zero-based index for array or list access: disk 1 is index 0.
		 */
		public int getDiskIndex() {
			return diskNumber - 1;
		}

		public IVolumeAccessByDisk.IDiskSet getDiskSet() {
			return diskSet;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof IVolumeAccessByDisk.IDisk))
				return false;
			IVolumeAccessByDisk.IDisk other = (IVolumeAccessByDisk.IDisk) obj;
			// Matches any IDisk with the same number whose set is equal. For DiskSet that means
			// the same id.
			return diskNumber == other.getDiskNumber() && diskSet.equals(other.getDiskSet());
		}

		@Override
		public int hashCode() {
			// Built from the set's hash and the number, so disks that are equal hash alike.
			return diskSet.hashCode() * 31 + diskNumber;
		}

		@Override
		public String toString() {
			return diskSet.getId() + " disk " + diskNumber; //$NON-NLS-1$
		}
	}

	/**
	 * Counts the disks of the disk sets of a repository from the disks its artifacts are on.
	 * 
	 * @return the disk sets holding artifacts, each with the number of its last disk holding one
	 *         as its disk count
	 */
	public static IVolumeAccessByDisk.IDiskSet[] getDiskSetsWithCount(IVolumeAccessByDisk access,
			IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		// Keyed by the reported set and ordered by first sighting. Each value is a new DiskSet
		// whose count starts at 0.
		final Map<IVolumeAccessByDisk.IDiskSet, DiskSet> counted = new LinkedHashMap<IVolumeAccessByDisk.IDiskSet, DiskSet>();
		// Null is passed for both the disk sets and the artifacts.
		access.visitArtifactsOnDisk(session, null, null, new IVolumeAccessByDisk.IArtifactOnDiskCallback() {
			public void onDisk(IArtifact artifact, IVolumeAccessByDisk.IDisk disk) {
				IVolumeAccessByDisk.IDiskSet set = disk.getDiskSet();
				DiskSet withCount = counted.get(set);
				if (withCount == null) {
					withCount = new DiskSet(set.getId(), set.getLabel(), 0);
					counted.put(set, withCount);
				}
				// Keeps the highest number seen. If disks 1 and 3 are reported, the count is 3
				// even when disk 2 held nothing. A disk set with no artifact on any disk is
				// missing from the result.
				if (disk.getDiskNumber() > withCount.getDiskCount()) {
					withCount.setDiskCount(disk.getDiskNumber());
				}
			}

			public void notOnAnyDisk(IArtifact artifact) {
				// not counted
			}
		}, monitor);
		return counted.values().toArray(new IVolumeAccessByDisk.IDiskSet[counted.size()]);
	}
}
