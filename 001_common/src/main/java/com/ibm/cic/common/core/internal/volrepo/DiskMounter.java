/*
 * Tracks which disk of a disk set is mounted now and moves to another disk on request. The
 * constructor mounts the disk at the given root through DiskMountUtil and throws CoreException
 * when that root does not hold a matching disk. ensureInsertedDiskNoPrompting first asks
 * DiskMountUtil whether the current location now holds the wanted disk, and otherwise looks in the
 * parent folder for a sibling folder of the same disk set. Both that method and refresh replace
 * mountedDisk while holding the object's lock.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.internal.artifactrepo.ScanForDiskUtil;
import com.ibm.cic.common.core.repository.ICicLocation;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Mounts the disks of a disk set. Disks are folders: the other disks of the set are looked for
 * beside the disk mounted first ({@code disk1}, {@code disk2}... in one folder). A simulated
 * removable mount point is one folder whose content changes as disks are inserted, so a disk is
 * first looked for there.
 */
public class DiskMounter implements IDiskMounter {

	private final boolean askForDisk;
	private final ICicLocation firstRoot;
	private final String label;
	private IDiskMounter.IMountedDisk mountedDisk;

	/**
	 * Mounts the disk at the root.
	 * 
	 * @param askForDisk whether the user would be asked to insert a missing disk
	 * @param root the root folder of the disk
	 * @param label the label of the disk set shown to the user, may be null
	 * @param diskSetId the id of the disk set expected, null for any
	 * @param diskIndex the index of the disk expected (from 0), -1 for any
	 * @throws CoreException if there is no such disk at the root
	 */
	public DiskMounter(boolean askForDisk, ICicLocation root, String label, String diskSetId, int diskIndex)
			throws CoreException {
		this.askForDisk = askForDisk;
		this.firstRoot = root;
		this.label = label;
		// A one-element array serves as the out parameter that DiskMountUtil fills with the
		// mounted disk.
		IDiskMounter.IMountedDisk[] out = new IDiskMounter.IMountedDisk[1];
		// A negative diskIndex becomes null, so any disk index is accepted.
		IStatus status = DiskMountUtil.mountInitialDisk(root, diskSetId, diskIndex < 0 ? null : Integer.valueOf(diskIndex),
				out);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
		mountedDisk = out[0];
	}

	public IDiskMounter.IMountedDisk getMountedDisk() {
		return mountedDisk;
	}

	/**
	 * Makes the disk of the index the mounted disk. Disks are folders, so there is nobody to
	 * prompt: the label only names the disk set.
	 */
	public IStatus ensureInsertedDisk(String diskLabel, int diskIndex, IProgressMonitor monitor) {
		return ensureInsertedDiskNoPrompting(diskIndex, monitor);
	}

	/**
	 * Makes the disk of the index the mounted disk, without asking the user.
	 * 
	 * @return OK if the disk is mounted, else the status of the last attempt
	 */
	public synchronized IStatus ensureInsertedDiskNoPrompting(int diskIndex, IProgressMonitor monitor) {
		// Cancellation is checked before any disk is touched.
		if (monitor != null && monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		Integer expected = Integer.valueOf(diskIndex);
		IDiskMounter.IMountedDisk[] out = new IDiskMounter.IMountedDisk[1];
		boolean[] isNew = new boolean[1];
		// the disk mounted (or a removable mount point holding another disk now)
		IStatus status = DiskMountUtil.ensureMountedDisk(mountedDisk, expected, out, isNew);
		// On success the disk object that DiskMountUtil returned becomes the current one.
		if (status.isOK()) {
			mountedDisk = out[0];
			return status;
		}
		// a sibling folder
		ICicLocation parent = mountedDisk.getRoot().removeLastSegment();
		if (parent != null) {
			File dir = parent.toFile();
			// findDiskFolder is given a number counted from 1, hence diskIndex + 1; e.g. index 1
			// looks for disk 2 of the current disk set.
			DiskMounter found = dir == null ? null : ScanForDiskUtil.findDiskFolder(dir, mountedDisk.getDiskSetId(),
					diskIndex + 1);
			if (found != null) {
				// The found mounter only locates the folder. Its root is then mounted as the next
				// disk relative to the current one.
				IStatus siblingStatus = DiskMountUtil.mountNextDisk(found.getMountedDisk().getRoot(), mountedDisk,
						expected, out, isNew);
				if (siblingStatus.isOK()) {
					mountedDisk = out[0];
				}
				// Once a sibling is found, its status is returned even on failure. The first
				// status is returned only when no sibling folder turns up.
				return siblingStatus;
			}
		}
		return status;
	}

	/**
	 * Reads the tag file of the mounted disk again.
	 */
	public synchronized void refresh() {
		IDiskMounter.IMountedDisk[] out = new IDiskMounter.IMountedDisk[1];
		// A null expected index accepts whatever disk is there. mountedDisk changes only on
		// success with a non-null disk.
		IStatus status = DiskMountUtil.ensureMountedDisk(mountedDisk, null, out, new boolean[1]);
		if (status.isOK() && out[0] != null) {
			mountedDisk = out[0];
		}
	}

	/**
	 * @return true: disks are folders that can be looked for
	 */
	public boolean canFindAvailableDisks() {
		return true;
	}

	@Override
	public String toString() {
		return "DiskMounter " + firstRoot + (label != null ? " (" + label + ")" : "") + (askForDisk ? " ask" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
