/*
 * Reads artifacts from a multi-disk volume set by first asking the master disk set artifact
 * repository and falling back to classic per-disk reading for whatever it lacks. State is built
 * lazily and shared by the methods: a disk mounter set by ensureInsertedDisk or isDiskAvailable, a
 * private repository pool with an inner group that hosts the artifact repository of the disk in
 * the drive, and a cached artifact getter. getCurrentDiskArtifactRepo rebuilds the disk repository
 * whenever the mounted disk changes. Bulk operations split their records into those the master
 * repository has and those it lacks, run the first group against a pseudo master disk and pass the
 * rest to the classic helper.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.DiskUtil;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactSession;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.msdrepo.MasterSetupDiskRepository;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.IRepositoryPool;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryContext;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.volrepo.DiskTagFile;
import com.ibm.cic.common.core.volrepo.IVolumeRepositoryStatusCodes;
import com.ibm.cic.common.core.volrepo.VolumeBase;
import com.ibm.cic.common.core.volrepo.VolumeRepository;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Helper for VolumeSetReader that routes artifact access through the master disk repository when
 * the disk set offers one.
 */
public class VolumeSetReaderHelperViaMasterDisk extends VolumeBase implements IVolumeRepositoryStatusCodes, VolumeSetReader.IVolumeSetReaderHelper {
	
	
	/**
	 * Pairs a mounted disk with the repository built on its "ad" folder, so a later call can tell
	 * whether that repository still belongs to the disk now in the drive.
	 */
	private static class DiskArtifactRepo {
		private final IDiskMounter.IMountedDisk disk;
		private final IRepository adRepo;
		
		public DiskArtifactRepo(IDiskMounter.IMountedDisk disk, IRepository adRepo) {
			this.disk = disk;
			this.adRepo = adRepo;
		}
		
		public IRepository getAdRepo() {
			return adRepo;
		}
		
		public IDiskMounter.IMountedDisk getDisk() {
			return disk;
		}
		
		
	}
	
	/**
	 * Null until ensureInsertedDisk mounts a disk or isDiskAvailable finds one;
	 * getCurrentDiskArtifactRepo and createArtifactRepo dereference it unchecked, so one of those
	 * calls must come first.
	 */
	private DiskMounter diskMounter;
	
	/**
	 * Read once from the volume table of contents; stays null if that read fails, so the next call
	 * tries again.
	 */
	private String fDiskLabel;
	
	private final VolumeRepository.IExtDisk1Info extDisk1;

	/**
	 * Created together with innerGroup in getInnerGroup and given back to the shared pools in
	 * dispose.
	 */
	private IRepositoryPool privatePool;
	private RepositoryGroup innerGroup;
	
	private DiskArtifactRepo currentDiskArtifactRepo;
	
	/**
	 * Built on the first getArtifactGet call and returned from then on, whatever outerRepo later
	 * callers pass.
	 */
	private IArtifactGet artifactGet;
	
	public VolumeSetReaderHelperViaMasterDisk(VolumeRepository.IExtDisk1Info extDisk1) {
		this.extDisk1 = extDisk1;
	}

	/**
	 * Removes the inner repositories before releasing the pool that backs them, and drops the
	 * cached disk repository so a later getCurrentDiskArtifactRepo rebuilds it; the mounter and
	 * the cached getter are kept.
	 */
	public void dispose() {
		if (diskMounter != null)
			diskMounter.refresh();
		if (innerGroup != null) {
			innerGroup.removeAllRepositories();
		}
		if (privatePool != null) {
			PrivateRepositoryPools.INSTANCE.releasePrivatePool(privatePool);
		}
		currentDiskArtifactRepo = null;
	}
	
	/**
	 * Refreshes the inner group, then the first-disk info, then the mounter, when each exists.
	 */
	public void refresh(boolean askForDisk1) {
		if (innerGroup != null)
			innerGroup.refresh();
		this.extDisk1.refresh();
		if (diskMounter != null) {
			diskMounter.refresh();
		}
	}
	
	/**
	 * Always reports OK; the only effect is a mounter refresh when reEvaluate is true and a
	 * mounter exists.
	 */
	public IStatus getStatus(boolean reEvaluate, boolean askForDisk, IProgressMonitor monitor) {
		if (reEvaluate && diskMounter != null) {
			this.diskMounter.refresh();
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Pool and group share one name built from the disk set id, for example "Inner for " followed
	 * by that id.
	 */
	private RepositoryGroup getInnerGroup() {
		if (innerGroup == null) {
			String name = "Inner for " + this.extDisk1.getDiskSetId(); //$NON-NLS-1$
			privatePool = PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool(name);
			innerGroup = new RepositoryGroup(name, new RepositoryList(), privatePool);
		}
		return innerGroup;
	}
	
	public IRepository getMetaRepo(IProgressMonitor monitor) {
		return this.extDisk1.getInnerMetaRepo();
	}

	/**
	 * The label may be null if the table of contents could not be read. A mount failure returns
	 * its status and leaves the mounter null, so the next call tries to mount again.
	 */
	public IStatus ensureInsertedDisk(int diskIndex, IProgressMonitor monitor) {
		String diskLabel = getDiskLabelNullOnException();
		if (this.diskMounter == null)
			try {
				this.diskMounter = this.extDisk1.getDiskMounterFactory(diskLabel).mount(null, diskIndex);
			} catch (CoreException e) {
				IStatus status = e.getStatus();
				return status;
			}
		return this.diskMounter.ensureInsertedDisk(diskLabel, diskIndex, monitor);
	}

	public boolean canFindAvailableDisks() {
		return this.extDisk1.canFindAvailableDisks(this.diskMounter);
	}
	
	/**
	 * With a mounter present, the check never prompts: a cancel status becomes an exception and
	 * any other non-OK status gives false. Without one, the found disk becomes the mounter, so
	 * later calls take the first branch.
	 */
	public boolean isDiskAvailable(IVolumeAccessByDisk.IDisk disk, IProgressMonitor monitor) throws CoreException {
		if (this.diskMounter != null) {
			IStatus status = this.diskMounter.ensureInsertedDiskNoPrompting(disk.getDiskIndex(), monitor);
			if (status.matches(IStatus.CANCEL))
				throw new CoreException(status);
			return status.isOK();
		}
		this.diskMounter = this.extDisk1.findDisk(disk.getDiskNumber());
		if (this.diskMounter != null)
			return true;
		return false;
	}
	
	/**
	 * Failures are logged and not thrown; the table of contents is read with a null session and a
	 * null monitor.
	 */
	private String getDiskLabelNullOnException() {
		if (fDiskLabel == null) {
			try {
				VolumeAtocUtil atocUtil = null;
				IArtifactSession session = null;
				IProgressMonitor monitor = null;
				atocUtil = getVolumeArtifactToc(session, monitor);
				fDiskLabel = atocUtil.getDiskSet().getLabel();
			} catch (IOException e) {
				MasterSetupDiskRepository.log.error(e);
			} catch (CoreException e) {
				MasterSetupDiskRepository.log.status(e.getStatus());
			}
		}
		return fDiskLabel;
	}
	
	@Override
	public DiskTagFile.DiskTagProperties getDiskTagProperties() {
		return this.extDisk1.getDiskTagProperties();
	}
	
	public VolumeAtocUtil getVolumeArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		return this.extDisk1.getVolumeAtocUtil(session, monitor);
	}
	
	/**
	 * If the repository was built for disk 1 and the user has since inserted disk 2, the disks
	 * differ: the session's cached table of contents for the old repository is cleared, the
	 * repository leaves the inner group, and a new one is built on disk 2.
	 */
	public IRepository getCurrentDiskArtifactRepo(IArtifactSession session) throws CoreException {
		if (this.currentDiskArtifactRepo == null)
			initCurrentDiskArtifactRepo();
		else {
			IDiskMounter.IMountedDisk artifactDisk = this.currentDiskArtifactRepo.getDisk();
			IDiskMounter.IMountedDisk mountedDisk = this.diskMounter.getMountedDisk();
			
			if (!artifactDisk.equals(mountedDisk)) {
				//clean up if applicable
				if (session != null) {
					IReadArtifactRepo rar = this.currentDiskArtifactRepo.getAdRepo().getAdapter(IReadArtifactRepo.class);
					if (rar != null) {
						//			Clear the cache for the current ArtifactRepository
						ArtifactSession.asSessionAtoc(session).setArtifactToc(rar, null);
					}
				}
				this.innerGroup.removeRepository(this.currentDiskArtifactRepo.getAdRepo());
				this.currentDiskArtifactRepo = null;
				
				initCurrentDiskArtifactRepo();
			}
		}
		return this.currentDiskArtifactRepo.getAdRepo();
	}
	
	private IRepository createArtifactRepo(String name, ICicLocation location) throws CoreException {
		String version = this.diskMounter.getMountedDisk().getDiskLayoutVersion();
		IRepositoryInfo repInfo = null;
		RepositoryGroup group = getInnerGroup();
		if ("0".equals(version)) //$NON-NLS-1$
			{
			repInfo = group.createRepositoryInfo(name, "Remote", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			repInfo =group.createRepositoryInfo(name, "ShortName", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		RepositoryContext.setRequiredContext(repInfo, "EnclosingVolumeRepository"); //$NON-NLS-1$
		return RepositoryUtils.addSpecificInnerRepository(group, repInfo, true, null);
	}
	
	/**
	 * The repository is rooted at "ad" under the disk root and is stored with the disk mounted at
	 * this moment, which getCurrentDiskArtifactRepo later compares against.
	 */
	private void initCurrentDiskArtifactRepo() throws CoreException {
		ICicLocation diskRoot = this.diskMounter.getMountedDisk().getRoot();
		ICicLocation artifactRoot = diskRoot.append("ad"); //$NON-NLS-1$
		IRepository arepo = createArtifactRepo("ad", artifactRoot); //$NON-NLS-1$
		this.currentDiskArtifactRepo = new DiskArtifactRepo(this.diskMounter.getMountedDisk(), arepo);
	}
	
	/**
	 * Adapter that lets the classic helper look up disk info through this helper's volume table of
	 * contents, splitting the monitor evenly between reading the table and the lookup.
	 */
	private VolumeSetReaderHelperClassic.IGetDiskInfoHelper getDiskInfoHelper(final IRepository outerRepo) {
		VolumeSetReaderHelperClassic.IGetDiskInfoHelper getHelper = new VolumeSetReaderHelperClassic.IGetDiskInfoHelper() {

			@Override
			public VolumesArtifactTableOfContents.DiskInfo getDiskInfo(IArtifactSession s, IArtifact a, IProgressMonitor m) throws CoreException, IOException {
				SubMonitor sm = SubMonitor.convert(m, 2);
				VolumeAtocUtil datocUtil = getVolumeArtifactToc(s, sm.newChild(1));
				return datocUtil.getDiskInfo(s, a, sm.newChild(1));
			}

			@Override
			public VolumeSetReader.IVolumeSetReaderHelper getVsrHelper() {
				return VolumeSetReaderHelperViaMasterDisk.this;
			}

			@Override
			public IRepository getOuterRepository() {
				return outerRepo;
			}

		};
		return getHelper;
	}
	
	/**
	 * Wraps the classic getter: file and locator requests try the master repository first, while
	 * existence checks go only to the classic path.
	 */
	private class ViaMasterDiskArtifactGet implements IArtifactGet {

		private final IArtifactGet classicGet;
		
		
		public ViaMasterDiskArtifactGet(IRepository outerRepo) {
			super();
			VolumeSetReaderHelperClassic.IGetDiskInfoHelper diskInfoHelper = getDiskInfoHelper(outerRepo);
			classicGet = VolumeSetReaderHelperClassic.getArtifactGet(diskInfoHelper);
		}

		public IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) {
			return classicGet.existsArtifact(session, artifact, monitor);
		}

		/**
		 * Work of 4 units: one to fetch the master repository, one for the existence check, one
		 * for the copy. A null repository or a not-found status falls through with remaining work
		 * reset to 1 for the classic copy; an error or cancel from the check is returned at once.
		 */
		public IStatus getArtifactFile(IArtifactSession session, IArtifact artifact,
				IPath destination, IProgressMonitor monitor) {
			SubMonitor sm = SubMonitor.convert(monitor, 4);
			try {
				IRepository repo = null;
				try {
					repo = extDisk1.getMasterDiskSetArtifactRepo(sm.newChild(1));
				} catch (CoreException e) {
					return e.getStatus();
				} catch (IOException e) {
					IStatus status = AbstractReadArtifactRepo.createGetArtifactFileError(artifact, destination, e);
					return status;
				}
				
				if (repo != null) {
					IStatus status = RepoAs.IArtifactGet(repo).existsArtifact(session, artifact, sm.newChild(1));
					if (StatusCodes.isContentFound(status)) {
						status = RepoAs.IArtifactGet(repo).getArtifactFile(session, artifact, destination, sm.newChild(1));
						return status;
					}
					if (status.matches(IStatus.ERROR | IStatus.CANCEL))
						return status;
				}
				sm.setWorkRemaining(1);
				return classicGet.getArtifactFile(session, artifact, destination, sm.newChild(1));
			} finally {
				if (monitor != null)
					monitor.done();
			}
		}

		/**
		 * Same order as getArtifactFile. The master locator goes into a private one-element array
		 * so it can be wrapped with the classic repository's reference before it reaches the
		 * caller; a null result array means only the status is returned.
		 */
		public IStatus getArtifactLocator(IArtifactSession session,
				IArtifact artifact, IProgressMonitor monitor,
				IArtifactLocator[] result) {
			SubMonitor sm = SubMonitor.convert(monitor, 4);
			try {
				IRepository repo = null;
				try {
					repo = extDisk1.getMasterDiskSetArtifactRepo(sm.newChild(1));
				} catch (CoreException e) {
					return e.getStatus();
				} catch (IOException e) {
					IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus)null, e);
					return status;
				}
				if (repo != null) {
					IStatus status = RepoAs.IArtifactGet(repo).existsArtifact(session, artifact, sm.newChild(1));
					if (StatusCodes.isContentFound(status)) {
						IArtifactLocator[] myResult = new IArtifactLocator[1];
						status = RepoAs.IArtifactGet(repo).getArtifactLocator(session, artifact, sm.newChild(1), myResult);
						if (result != null) {
							if (myResult[0] != null) {
								IRepository msdRepo = getRepository();
								result[0] = new WrappedLocator( msdRepo.getRepositoryReference(), myResult[0]);
							} else {
								result[0] = null;
							}
						}
						return status;
					}
					if (status.matches(IStatus.ERROR | IStatus.CANCEL))
						return status;
				}
				sm.setWorkRemaining(1);
				return classicGet.getArtifactLocator(session, artifact, sm.newChild(1), result);
			} finally {
				if (monitor != null)
					monitor.done();
			}
		}

		public IRepository getRepository() {
			return classicGet.getRepository();
		}

	}
	
	/**
	 * The getter keeps the outerRepo of the first call.
	 */
	public IArtifactGet getArtifactGet(IRepository outerRepo) {
		if (this.artifactGet == null) {
			this.artifactGet = new ViaMasterDiskArtifactGet(outerRepo);
		}
		return this.artifactGet;
	}


	/**
	 * Work of 120 units: 10 to fetch the master repository, 10 to split the records, then the
	 * remainder is reset to the record count. With no master repository the whole job goes to the
	 * classic helper with the original monitor.
	 */
	public void useArtifactLocatorsOnDisk(VolumeSetReader vsr, IArtifactSession session, IVolumeAccessByDisk.IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactsOnDisk, MultiArtifactOperationOptions options, VolumeAtocUtil.OrderedDisks usedDisks, IVolumeAccessByDisk.IDisk disk, int subRepoIndex, IProgressMonitor monitor) {
		IRepository masterRepo = null;
		IMultiArtifactOperationArguments[] arrArgs = null;
		SubMonitor sm = SubMonitor.convert(monitor, 120);
		try {
		masterRepo = this.extDisk1.getMasterDiskSetArtifactRepo(sm.newChild(10));
		if (masterRepo == null) {
			VolumeSetReaderHelperClassic.useArtifactLocatorsOnDisk(vsr, this, session, diskOperation, artifactsOnDisk, options, usedDisks, disk, subRepoIndex, monitor);
			return;
		}
		arrArgs = splitArtifactsOnMasterAndNotMaster(session, diskOperation, usedDisks, artifactsOnDisk, disk, masterRepo, sm.newChild(10));  
		} catch (CoreException e) {
			// A cancel is passed on unchanged; other failures are wrapped with a message naming
			// the volume set's location.
			if (e.getStatus().matches(IStatus.CANCEL)) {
				artifactsOnDisk.setFailedOperationStatus(e.getStatus());
				return;
			}
			String msg = NLS.bind(Messages.VolumeSetReaderHelperViaMasterDisk_FailedToDetermineArtifactsOnMasterDisk, vsr.getRepository().getLocation() );
			CicMultiStatus ms = Statuses.ST.createMultiStatusWithChild(e.getStatus(),  msg);
			artifactsOnDisk.setFailedOperationStatus(ms);
			return;
		} catch (IOException e) { 
			String msg = NLS.bind(Messages.VolumeSetReaderHelperViaMasterDisk_FailedToDetermineArtifactsOnMasterDisk, vsr.getRepository().getLocation() );
			IStatus status = Statuses.ERROR.get(e, msg);
			artifactsOnDisk.setFailedOperationStatus(status);
			return;
		} 
		// After the reset, the master subset consumes as many units as it has records; the classic
		// half below runs on the original monitor.
		sm.setWorkRemaining(artifactsOnDisk.getRecordCount());
		IMultiArtifactOperationArguments onMasterDisk = arrArgs[0];
		// All master records run as if on pseudo disk 1 of the pseudo master disk set, with every
		// pseudo disk marked as used.
		IVolumeAccessByDisk.IDisk pseudoDisk = new DiskUtil.Disk(MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET, 1);
		IVolumeAccessByDisk.IDiskSetDisks allUsedOnPseudoDisks = MasterSetupDiskRepository.PSEUDO_MASTER_DISK_SET.useAllDisks();

		diskOperation.useDisk(session, masterRepo, pseudoDisk, allUsedOnPseudoDisks, onMasterDisk, options, sm.newChild(onMasterDisk.getRecordCount()));
		IStatus status = onMasterDisk.getFailedOperationStatus();
		// An error or cancel on the master subset stops here, so the classic subset is never
		// attempted.
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			artifactsOnDisk.setFailedOperationStatus(status);
			return;
		}
		
		IMultiArtifactOperationArguments notOnMasterDisk = arrArgs[1];
		VolumeSetReaderHelperClassic.useArtifactLocatorsOnDisk(vsr, this, session, diskOperation, notOnMasterDisk, options, usedDisks, disk, subRepoIndex, monitor);
		status = notOnMasterDisk.getFailedOperationStatus();
		// The classic subset's status becomes the overall status, replacing whatever the master
		// subset reported.
		artifactsOnDisk.setFailedOperationStatus(status);
	}
	
	/**
	 * Returns two argument sets, master records first. A record whose artifact is null goes into
	 * neither, and an error or cancel on any existence check aborts the whole split with a
	 * CoreException.
	 */
	private IMultiArtifactOperationArguments[] splitArtifactsOnMasterAndNotMaster(IArtifactSession session, IVolumeAccessByDisk.IDiskOperation diskOperation, VolumeAtocUtil.OrderedDisks usedDisks, IMultiArtifactOperationArguments args, IVolumeAccessByDisk.IDisk disk, IRepository masterRepo, IProgressMonitor monitor) throws CoreException {
		SubMonitor sm = SubMonitor.convert(monitor, 110);
		try {
			IMultiArtifactOperationArguments onMasterDisk, notOnMasterDisk;
			onMasterDisk = diskOperation.getOperation().createArguments();
			notOnMasterDisk = diskOperation.getOperation().createArguments();

			sm.setWorkRemaining(args.getRecords().size());
			for (Object element : args.getRecords()) {
				IArtifactOperation.IArtifactOperationRecord dlRecord = (IArtifactOperation.IArtifactOperationRecord)element;
				IArtifact artifact = diskOperation.getArtifact(dlRecord);
				if (artifact != null) {
					IStatus status = RepoAs.IArtifactGet(masterRepo).existsArtifact(session, artifact, sm.newChild(1));
					if (StatusCodes.isContentFound(status)) {
						onMasterDisk.addRecord(dlRecord);
					} else {
						if (status.matches(IStatus.ERROR | IStatus.CANCEL))
							throw new CoreException(status);
						notOnMasterDisk.addRecord(dlRecord);
					}
				}
			}

			return new IMultiArtifactOperationArguments[] { onMasterDisk, notOnMasterDisk };
		} finally {
			monitor.done();
		}
	}
}
