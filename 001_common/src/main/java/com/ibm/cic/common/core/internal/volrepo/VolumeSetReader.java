/*
 * Wraps an IVolumeSetReaderHelper and forwards each disk operation to it, keeping only the outer
 * repository reference itself. That reference is set separately through setOuterRepo, and
 * getRepository returns null until then. The reader-level getStatus and refresh always pass false
 * for the helper's prompt flags, so callers of the reader never ask the user for a disk. Only the
 * helper interface exposes those flags. The static layout check needs no reader instance and can
 * be run on any mounted disk before it is used.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.volrepo.DiskTagFile;
import com.ibm.cic.common.core.volrepo.VolumeBase;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Reads a disk set through a helper: the classic helper mounts the disks itself, the other one
 * gets disk 1 from a master setup disk.
 */
public class VolumeSetReader {

	/**
	 * Does the disk work of a volume set reader.
	 */
	public interface IVolumeSetReaderHelper {
		public void dispose();

		public void refresh(boolean askForDisk1);

		public IStatus getStatus(boolean reEvaluate, boolean askForDisk, IProgressMonitor monitor);

		/**
		 * @return the metadata repository of the disk set
		 */
		public IRepository getMetaRepo(IProgressMonitor monitor) throws IOException, CoreException;

		/**
		 * @param diskIndex from 0
		 */
		public IStatus ensureInsertedDisk(int diskIndex, IProgressMonitor monitor);

		public boolean canFindAvailableDisks();

		public boolean isDiskAvailable(IVolumeAccessByDisk.IDisk disk, IProgressMonitor monitor) throws CoreException;

		public DiskTagFile.DiskTagProperties getDiskTagProperties();

		public VolumeAtocUtil getVolumeArtifactToc(IArtifactSession session, IProgressMonitor monitor)
				throws CoreException, IOException;

		/**
		 * @return the artifact repository of the disk inserted
		 */
		public IRepository getCurrentDiskArtifactRepo(IArtifactSession session) throws CoreException, IOException;

		public IArtifactGet getArtifactGet(IRepository outerRepo);

		/**
		 * Does the disk operation on the records of the artifacts on one disk.
		 */
		public void useArtifactLocatorsOnDisk(VolumeSetReader vsr, IArtifactSession session,
				IVolumeAccessByDisk.IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactsOnDisk,
				MultiArtifactOperationOptions options, VolumeAtocUtil.OrderedDisks usedDisks,
				IVolumeAccessByDisk.IDisk disk, int subRepoIndex, IProgressMonitor monitor);
	}

	/**
	 * Set once by the constructor and never replaced. The constructor does not check it for null,
	 * so a null helper only fails on the first forwarded call.
	 */
	private final IVolumeSetReaderHelper helper;
	/**
	 * Not set by the constructor: it stays null until setOuterRepo is called, and getRepository
	 * returns whatever was set last.
	 */
	private IRepository outerRepo;

	public VolumeSetReader(IVolumeSetReaderHelper helper) {
		this.helper = helper;
	}

	/**
	 * Package-private so classes in this package can reach the helper directly, for example to
	 * call ensureInsertedDisk, which the reader does not forward.
	 */
	IVolumeSetReaderHelper getHelper() {
		return helper;
	}

	/**
	 * @param outerRepo the volume repository read
	 */
	public void setOuterRepo(IRepository outerRepo) {
		this.outerRepo = outerRepo;
	}

	public IRepository getRepository() {
		return outerRepo;
	}

	public IRepository getMetaRepo(IProgressMonitor monitor) throws IOException, CoreException {
		return helper.getMetaRepo(monitor);
	}

	public VolumeAtocUtil getVolumeArtifactToc(IArtifactSession session, IProgressMonitor monitor)
			throws CoreException, IOException {
		return helper.getVolumeArtifactToc(session, monitor);
	}

	public IStatus getStatus(boolean reEvaluate, IProgressMonitor monitor) {
		// Passes false for askForDisk, so a status check through the reader never asks for a disk.
		// reEvaluate is passed through unchanged.
		return helper.getStatus(reEvaluate, false, monitor);
	}

	public DiskTagFile.DiskTagProperties getDiskTagProperties() {
		return helper.getDiskTagProperties();
	}

	public void refresh() {
		// Passes false for askForDisk1, so a refresh through the reader never asks for the first
		// disk.
		helper.refresh(false);
	}

	public void dispose() {
		helper.dispose();
	}

	/**
	 * @throws CoreException if the layout of the disk is newer than the one this code reads
	 */
	public static void checkLayoutVersionCompatible(IDiskMounter.IMountedDisk disk) throws CoreException {
		String version = disk.getDiskLayoutVersion();
		// Only two layout versions are accepted: the initial one and the one this code writes. Any
		// other value fails, and so does null, because equals on a constant never matches null.
		if (!VolumeBase.LAYOUT_VERSION_INITIAL.equals(version) && !VolumeBase.LAYOUT_WRITE_VERSION.equals(version)) {
			// The message gets three arguments in this order: the disk root, the supported write
			// version and the version found on the disk.
			String msg = org.eclipse.osgi.util.NLS.bind(Messages.DiskMount_wrong_disk_layout_version, new Object[] {
					disk.getRoot(), VolumeBase.LAYOUT_WRITE_VERSION, version });
			// Thrown as a CoreException, so callers that mount disks see the incompatibility as an
			// ordinary error status.
			throw new CoreException(Statuses.ERROR.get(14, msg));
		}
	}
}
