/*
 * Reads the tag file at a disk root, builds a mounted-disk object from it and checks that disk
 * against what the caller expects. Each of mountInitialDisk, mountNextDisk and ensureMountedDisk
 * first calls doMountDisk, which parses diskTag.inf and fills a one-element array. Each returns at
 * once on an error or cancel status, then runs a validateDisk overload that checks layout version,
 * disk set id and disk index. Results go back through one-element arrays that the caller passes
 * in, and a null array means the caller does not want that result.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.downloads.TransferUtils;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.volrepo.DiskTagFile;
import com.ibm.cic.common.core.volrepo.IVolumeRepositoryStatusCodes;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DiskMountUtil implements IVolumeRepositoryStatusCodes {
	private static String pluginId = ComIbmCicCommonCorePlugin.getPluginId();

	/**
	 * Shared logger; CachedDiskLocations also writes to it when a disk is cached twice.
	 */
	public static final Logger log = Logger.getLogger(IDiskMounter.class, ComIbmCicCommonCorePlugin.getDefault());


	private static IStatus createStatusBadDiskTagFile(ICicLocation crootDir) {
		String msg = NLS.bind(Messages.DiskMount_bad_disk_tag_file, crootDir);
		return new Status(IStatus.ERROR, pluginId, DISK_TAG_FILE_READ_FAILED, msg, null);
	}

	/**
	 * On success stores the new disk in out[0] when out is not null, so a null out only checks
	 * that the tag file is readable and well formed.
	 */
	private static IStatus doMountDisk(ICicLocation crootDir, IDiskMounter.IMountedDisk[] out) {
		InputStream is = null;
		DiskTagFile.DiskTagProperties dtp;
		try {
			URL url = crootDir.append("diskTag.inf").toURL(); //$NON-NLS-1$
			is = TransferUtils.getValidatedStreamForURLDirectForFiles(url, null);
			dtp = DiskTagFile.load(is);
		} catch (FileNotFoundException e) {
			String msg = NLS.bind(Messages.DiskMount_failed_no_disk_tag_file, crootDir);
			return new Status(IStatus.ERROR, pluginId, NO_DISK_TAG_FILE, msg, e);
		} catch (CoreException e) {
			// A cancel status is returned unchanged, so callers see a cancellation rather than a
			// tag-file read failure.
			if (e.getStatus().matches(IStatus.CANCEL)) {
				return e.getStatus();
			}
			String msg = NLS.bind(Messages.DiskMount_reading_disk_tag_file_failed, crootDir);
			return Statuses.ST.createMultiStatus(DISK_TAG_FILE_READ_FAILED, e.getStatus(), msg);
		} catch (IOException e) {
			String msg = NLS.bind(Messages.DiskMount_reading_disk_tag_file_failed, crootDir);
			return Statuses.ERROR.get(DISK_TAG_FILE_READ_FAILED, e, msg);
		} finally {
			// Runs on every exit path, including the early returns from the catch blocks above.
			FileUtil.close(is);
		}

		String foundDiskSetId = dtp.getProperty("diskSetId"); //$NON-NLS-1$
		// With no disk set id, one is built from the offering id and version, e.g. "a" and "1.0"
		// give "a_1.0". If either is missing or empty, the tag file is rejected.
		if (foundDiskSetId == null || foundDiskSetId.length() == 0) {
			String id = dtp.getProperty("diskSetOfferingId"); //$NON-NLS-1$
			if (id == null || id.length() == 0) {
				return createStatusBadDiskTagFile(crootDir);
			}
			String v = dtp.getProperty("diskSetOfferingVersion"); //$NON-NLS-1$
			if (v == null || v.length() == 0) {
				return createStatusBadDiskTagFile(crootDir);
			}
			dtp.setProperty("diskSetId", id + '_' + v); //$NON-NLS-1$
		}
		int diskNumber;
		try {
			diskNumber = dtp.getDiskNumber();
		} catch (java.lang.NumberFormatException nfe) {
			return createStatusBadDiskTagFile(crootDir);
		} catch (Throwable t) {
			ExceptionUtil.log.error(t);
			throw new AssertionError();
		}
		// Disk numbers start at 1, so zero or a negative number marks a bad tag file.
		if (diskNumber <= 0) {
			return createStatusBadDiskTagFile(crootDir);
		}
		if (out != null) {
			out[0] = new MountedDisk(dtp, crootDir);
		}
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}

	public static IStatus mountNextDisk(ICicLocation diskLocation, IDiskMounter.IMountedDisk lastDisk, Integer expectedDiskIndex, IDiskMounter.IMountedDisk[] refMountedDisk, boolean[] refIsNewDisk) {
		IDiskMounter.IMountedDisk[] out = new IDiskMounter.IMountedDisk[1];
		IStatus status;
		status = doMountDisk(diskLocation, out);
		// Only error or cancel stop here; an OK status from doMountDisk goes on to validation.
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			return status;
		}

		status = validateDisk(diskLocation, lastDisk, out[0], expectedDiskIndex, refIsNewDisk);
		// The caller's array is filled only when validation passes, so on a wrong disk it keeps
		// its old content.
		if (status.isOK() && refMountedDisk != null) {
			refMountedDisk[0] = out[0];
		}
		return status;
	}

	public static IStatus mountInitialDisk(ICicLocation diskLocation, String expectedDiskSetId, Integer expectedDiskIndex, IDiskMounter.IMountedDisk[] refMountedDisk) {
		IDiskMounter.IMountedDisk[] out = new IDiskMounter.IMountedDisk[1];
		IStatus status = doMountDisk(diskLocation, out);
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			return status;
		}

		// No previous disk exists here, so only the set id and index the caller expects are
		// checked, and either check is skipped when its value is null.
		status = validateDisk(diskLocation, out[0], expectedDiskSetId, expectedDiskIndex);
		if (status.isOK() && refMountedDisk != null) {
			refMountedDisk[0] = out[0];
		}

		return status;
	}

	public static IStatus ensureMountedDisk(IDiskMounter.IMountedDisk previousDisk, Integer expectedDiskIndex, IDiskMounter.IMountedDisk[] refMountedDisk, boolean[] refIsNewDisk) {

		assert (refMountedDisk != null) && (refMountedDisk.length == 1);
		IStatus status;
		// Unlike the other mount methods, the caller's array is written before validation, so it
		// holds the re-read disk even when the returned status is an error.
		status = doMountDisk(previousDisk.getRoot(), refMountedDisk);
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			return status;
		}

		return validateDisk(previousDisk.getRoot(), previousDisk, refMountedDisk[0], expectedDiskIndex, refIsNewDisk);
	}

	public static IStatus validateDisk(ICicLocation diskLocation, IDiskMounter.IMountedDisk lastDisk, IDiskMounter.IMountedDisk newDisk, Integer expectedDiskIndex, boolean[] refIsNewDisk) {
		// The layout version is compared only when there is a previous disk that reports a
		// version.
		String expectedVersion = lastDisk != null ? lastDisk.getDiskLayoutVersion() : null;
		if (expectedVersion != null) {
			String foundVersion = newDisk.getDiskLayoutVersion();
			if (!expectedVersion.equals(foundVersion)) {
				String msg = NLS.bind(Messages.DiskMount_wrong_disk_layout_version, newDisk.getRoot(), expectedVersion, foundVersion);
				return new Status(IStatus.ERROR, pluginId, WRONG_DISK_LAYOUT_VERSION, msg, null);
			}
		}

		String expectedDiskSetId = lastDisk != null ? lastDisk.getDiskSetId() : null;
		IStatus status = validateDisk(diskLocation, newDisk, expectedDiskSetId, expectedDiskIndex);
		if (!status.isOK()) {
			return status;
		}

		// A disk counts as new when there is no previous disk, or when the previous disk's index
		// differs from the expected one. For example, previous index 0 with expected 1 gives true.
		// If the expected index is null, the flag is false whenever a previous disk exists.
		if (lastDisk == null || (expectedDiskIndex != null && lastDisk.getDiskIndex() != expectedDiskIndex.intValue())) {
			log.debug(newDisk);
			if (refIsNewDisk != null) {
				refIsNewDisk[0] = true;
			}
		} else {
			if (refIsNewDisk != null) {
				refIsNewDisk[0] = false;
			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Each check is skipped when its expected value is null, so passing two nulls always returns
	 * OK.
	 */
	public static IStatus validateDisk(ICicLocation diskLocation, IDiskMounter.IMountedDisk newDisk, String expectedDiskSetId, Integer expectedDiskIndex) {
		if (expectedDiskSetId != null) {
			String foundDiskSetId = newDisk.getDiskSetId();
			if (!expectedDiskSetId.equals(foundDiskSetId)) {
				String msg = NLS.bind(Messages.DiskMount_wrong_disk_set_id, expectedDiskSetId, foundDiskSetId);
				return new Status(IStatus.ERROR, pluginId, WRONG_DISK, msg, null);
			}
		}
		if (expectedDiskIndex != null) {
			int foundDiskIndex = newDisk.getDiskIndex();
			if (foundDiskIndex != expectedDiskIndex.intValue()) {
				// Indexes start at 0 but the message shows them from 1, so expected index 0 with
				// found index 2 reads as disk 1 against disk 3.
				String msg = NLS.bind(Messages.DiskMount_wrong_disk_num, //
						Integer.valueOf(expectedDiskIndex.intValue() + 1), //
						Integer.valueOf(foundDiskIndex + 1));
				return new Status(IStatus.ERROR, pluginId, WRONG_DISK, msg, null);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns false when no callback is installed, or when the installed callback does not match
	 * this root.
	 */
	public static boolean isSimulatedMountPoint(ICicLocation currentRoot) {
		SimulatedRemoveableMountPoint.ISimulatedRemoveableMountPoint smp = SimulatedRemoveableMountPoint.getCallback();
		if (smp != null) {
			boolean onRemovableMedia = smp.isSimultatedRemoveableMountPoint(currentRoot);
			if (onRemovableMedia) {
				return true;
			}
		}
		
		return false;
	}



}
