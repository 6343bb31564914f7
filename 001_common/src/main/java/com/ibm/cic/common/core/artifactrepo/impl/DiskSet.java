/*
 * Describes a disk set by its id, a label and a disk count that may change. It hands out read-only
 * disk lists, either from a given ordering or as numbered disks 1 to diskCount. Equality and hash
 * use the id only, so a copy with another count still matches in maps and sets.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.internal.volrepo.VolumeAtocUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A disk set, known by its id: two disk sets with the same id are equal.
 */
public class DiskSet implements IVolumeAccessByDisk.IDiskSet {

	private final String id;
	private final String label;
	/**
	 * Not final and not part of equality; -1 means the count is not known.
	 */
	private int diskCount;

	/**
	 * @param id
	 * @param label
	 * @param diskCount the number of disks, -1 if not known yet
	 */
	public DiskSet(String id, String label, int diskCount) {
		this.id = id;
		this.label = label;
		this.diskCount = diskCount;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getDiskCount() {
		return diskCount;
	}

	public void setDiskCount(int diskCount) {
		this.diskCount = diskCount;
	}

	public IVolumeAccessByDisk.IDiskSetDisks useDisks(VolumeAtocUtil.OrderedDisks disks) {
		// The ordered disks are copied into a new list and wrapped read-only.
		return new DiskSetDisks(this, new ArrayList(disks));
	}

	public IVolumeAccessByDisk.IDiskSetDisks useAllDisks() {
		// The capacity is clamped at 0 so that -1 is allowed. The loop then adds nothing for -1 or
		// 0, and for a count of 3 adds disks 1, 2 and 3.
		List disks = new ArrayList(Math.max(diskCount, 0));
		for (int i = 1; i <= diskCount; i++) {
			disks.add(new DiskUtil.Disk(this, i));
		}
		return new DiskSetDisks(this, disks);
	}

	private static class DiskSetDisks implements IVolumeAccessByDisk.IDiskSetDisks {
		private final IVolumeAccessByDisk.IDiskSet diskSet;
		private final Collection disks;

		DiskSetDisks(IVolumeAccessByDisk.IDiskSet diskSet, Collection disks) {
			this.diskSet = diskSet;
			this.disks = Collections.unmodifiableCollection(disks);
		}

		public IVolumeAccessByDisk.IDiskSet getDiskSet() {
			return diskSet;
		}

		public Collection getDisks() {
			return disks;
		}

		@Override
		public String toString() {
			return diskSet + ": " + disks; //$NON-NLS-1$
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Matches any IDiskSet with the same id, ignoring label and count. hashCode below uses the
		// id alone to stay consistent with this.
		if (!(obj instanceof IVolumeAccessByDisk.IDiskSet))
			return false;
		String otherId = ((IVolumeAccessByDisk.IDiskSet) obj).getId();
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return id + " (" + label + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
