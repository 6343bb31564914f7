/*
 * Reads artifacts and metadata from a set of numbered disks that share a disk set id, switching
 * disks as needed. The static open method mounts a first disk and fixes the set id. Lazy getters
 * then build three things: a metadata repository from a local copy of the disk's md folder, an
 * artifact table of contents that maps each artifact to its disk, and an artifact repository over
 * the ad folder of whichever disk is mounted. ClassicArtifactGet ties these together: it looks up
 * an artifact's disk, asks for that disk to be inserted, then delegates to the current disk's
 * repository. Every operation is gated by the shared mount status. dispose releases the private
 * pool and deletes every cached copy, and refresh drops the cached table of contents and remounts.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTableOfContents;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.downloads.TransferUtils;
import com.ibm.cic.common.core.internal.repository.DigestTableOfContents;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.internal.repository.TableOfContents;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.IRepositoryPool;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryContext;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.volrepo.DiskTagFile;
import com.ibm.cic.common.core.volrepo.IVolumeRepositoryStatusCodes;
import com.ibm.cic.common.core.volrepo.VolumeBase;
import com.ibm.cic.common.core.volrepo.VolumeRepository;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * After a failed remount, diskMounter is null and initDiskMountStatus holds the error, so most
 * methods check that status before touching the mounter.
 */
public class VolumeSetReaderHelperClassic extends VolumeBase implements IVolumeRepositoryStatusCodes, VolumeSetReader.IVolumeSetReaderHelper {
	/**
	 * Replaced on every successful remount, and set to null when a mount fails for a reason other
	 * than cancel.
	 */
	private DiskMounter diskMounter;
	/**
	 * OK after a successful mount, otherwise the failure status. Methods either return it or throw
	 * it as a CoreException instead of using a null mounter.
	 */
	private IStatus initDiskMountStatus;
	/**
	 * Bound to the disk set id of the disk found in open; it supplies that id for cache paths and
	 * for matching disks in isDiskAvailable.
	 */
	private final DiskMounterFactory diskMounterFactory;

	/**
	 * Root under which the md and toc copies are kept, in a subfolder named after the disk set id.
	 */
	private final TempUtil.UniqueTempDir cdsetCacheFolder;

	/**
	 * Created together with innerGroup on first use in getInnerGroup, and released in dispose.
	 */
	private IRepositoryPool privatePool;
	private RepositoryGroup innerGroup;

	/**
	 * Created lazily by initMetaRepo from the cached copy, not from the disk itself.
	 */
	private IRepository mdRepo;
	/**
	 * Passed to every ensureInsertedDisk call on the mounter; it stays null unless setDiskLabel is
	 * called.
	 */
	private String diskLabel;

	/**
	 * Remembers which mounted disk the artifact repository was built for, so a disk swap can be
	 * detected and the repository rebuilt.
	 */
	private DiskArtifactRepo currentDiskArtifactRepo;
	/**
	 * Built lazily by initVolumeArtifactToc; refresh and dispose clear it so the next request
	 * reads the table of contents again.
	 */
	private VolumeAtocUtil datocUtil;
	/**
	 * Every directory copied from a disk is recorded here, so that dispose can delete it.
	 */
	private final List cachedPaths = new ArrayList();

	/**
	 * Pairs an artifact repository with the disk it was created on. getCurrentDiskArtifactRepo
	 * compares that disk with equals against the mounted one.
	 */
	private static class DiskArtifactRepo {
		// if disk or disk set changes, re-init
		private final IDiskMounter.IMountedDisk disk; // the disk we think we have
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
	 * Only open calls this, after a mount has succeeded, so the mount status starts as OK. The
	 * assertions require the mounter's disk to belong to the factory's set.
	 */
	private VolumeSetReaderHelperClassic(DiskMounterFactory diskMounterFactory, DiskMounter diskMounter, TempUtil.UniqueTempDir cdsetCacheFolder) {
		// both parameters should have the same disk set id
		assert diskMounterFactory.getRequestedDiskSetId() != null;
		assert diskMounter != null;
		assert diskMounterFactory.getRequestedDiskSetId().equals(diskMounter.getMountedDisk().getDiskSetId());
		this.diskMounterFactory = diskMounterFactory;
		this.diskMounter = diskMounter;
		this.cdsetCacheFolder = cdsetCacheFolder;
		this.initDiskMountStatus = Status.OK_STATUS;
	}

	/**
	 * Without allowOpenFromAnyESDDiskLocation, it mounts with the requested set id and no disk
	 * index. With it, it probes any disk and adopts that disk's root. In both cases it checks the
	 * layout version and rebuilds the factory with the mounted disk's set id. For example, if
	 * requestedDiskSetId is null and the found disk reports set id S, every later mount asks for
	 * set S.
	 */
	public static VolumeSetReaderHelperClassic open(boolean askForDisk1, ICicLocation root, String requestedDiskSetId, boolean allowOpenFromAnyESDDiskLocation,
			TempUtil.UniqueTempDir cdsetCacheFolder,
			IProgressMonitor monitor) throws CoreException {

		DiskMounterFactory diskMounterFactory = new DiskMounterFactory(askForDisk1, root, requestedDiskSetId);
		DiskMounter diskMounter = null;
		if (allowOpenFromAnyESDDiskLocation) {
			// we allow opening from any arbitrary disk, so try to find out which diskSetId is intended.
			diskMounter = diskMounterFactory.mount(Boolean.FALSE, DiskMounterFactory.ANY_DISK);
			// Index 0 is probed without prompting, and only an ERROR severity aborts the open.
			IStatus status = diskMounter.ensureInsertedDiskNoPrompting(0, monitor);
			if (status.matches(IStatus.ERROR)) {
				throw new CoreException(status);
			}
			// Later disks are then looked up relative to the location where this disk was actually
			// found, not the location the caller passed.
			root = diskMounter.getMountedDisk().getRoot();
		} else {
			diskMounter = diskMounterFactory.mount(null, null);
		}
		VolumeSetReader.checkLayoutVersionCompatible(diskMounter.getMountedDisk());
		String mountedDiskSetId = diskMounter.getMountedDisk().getDiskSetId();
		assert mountedDiskSetId != null;
		// Replaced so the constructor's assertion holds and getDiskSetId returns the set that was
		// really mounted.
		diskMounterFactory = new DiskMounterFactory(askForDisk1, root, mountedDiskSetId);

		return new VolumeSetReaderHelperClassic(diskMounterFactory, diskMounter, cdsetCacheFolder);
	}

	private String getDiskSetId() {
		return diskMounterFactory.getRequestedDiskSetId();
	}

	public void setDiskLabel(String diskLabel) {
		this.diskLabel = diskLabel;
	}

	public String getDiskLabel() {
		return diskLabel;
	}

	public ICicLocation getDisk1Location() {
		return diskMounterFactory.getCanonicalRootDir();
	}

	@Override
	public void dispose() {
		if (innerGroup != null) {
			innerGroup.removeAllRepositories();
		}
		if (privatePool != null) {
			PrivateRepositoryPools.INSTANCE.releasePrivatePool(privatePool);
		}

		for (Iterator iter = cachedPaths.iterator(); iter.hasNext();) {
			File dir = (File) iter.next();
			FileUtil.rm_r(dir, true);
		}
		cdsetCacheFolder.cleanEmptyDirsLogIOE();

		mdRepo = null;
		currentDiskArtifactRepo = null;
		datocUtil = null;
		cachedPaths.clear();
	}

	@Override
	public void refresh(boolean askForDisk1) {
		if (innerGroup != null) {
			innerGroup.refresh();
		}
		if (mdRepo != null) {
			mdRepo.refresh();
		}
		datocUtil = null;
		remount(askForDisk1);
	}

	/**
	 * On success, the status returns to OK. On cancel, the old mounter and status are kept and the
	 * mounter is refreshed. Any other failure is logged, drops the mounter and stores the error,
	 * so later operations fail fast with it.
	 */
	private void remount(boolean askForDisk, Integer diskIndex) {
		try {
			diskMounter = diskMounterFactory.mount(askForDisk, diskIndex);
			initDiskMountStatus = Status.OK_STATUS;
		} catch (CoreException e) {
			IStatus status = e.getStatus();
			if (status.matches(IStatus.CANCEL)) {
				// cancelled: keep the current mounter and let later operations prompt for their disks
				if (diskMounter != null) {
					diskMounter.refresh();
				}
			} else {
				VolumeRepository.log.status(e.getStatus());
				diskMounter = null;
				initDiskMountStatus = e.getStatus();
			}
		}
	}

	private void remount(boolean askForDisk) {
		remount(askForDisk, null);
	}

	@Override
	public IStatus getStatus(boolean reEvaluate, boolean askForDisk, IProgressMonitor monitor) {
		if (reEvaluate) {
			remount(askForDisk);
		}
		return initDiskMountStatus;
	}

	/**
	 * The path is recorded before the copy starts, so dispose still removes a partly copied tree
	 * when copyDir throws. Any old content is cleared with rm_r first.
	 */
	private File cacheDir(File srcRoot, String tmpArea, IProgressMonitor monitor) throws IOException {
		File cacheDir = getCacheDir(tmpArea);
		cachedPaths.add(cacheDir);

		FileUtil.rm_r(cacheDir, false);
		FileUtil.copyDir(srcRoot, cacheDir, monitor);
		return cacheDir;
	}

	/**
	 * Builds <unique temp dir>/<disk set id>/<tmpArea> and makes sure it exists. For example, set
	 * id S and area md give <temp>/S/md.
	 */
	private File getCacheDir(String tmpArea) {
		IPath cacheDir = new Path(cdsetCacheFolder.getUniqueTempDir().getAbsolutePath());
		cacheDir = cacheDir.append(getDiskSetId());
		cacheDir = cacheDir.append(tmpArea);
		File cacheDirFile = cacheDir.toFile();
		FileUtil.ensureDestinationDirectory(cacheDirFile);

		return cacheDirFile;
	}

	/**
	 * The pool and group are created once and reused by both the metadata and the artifact
	 * repositories.
	 */
	private RepositoryGroup getInnerGroup() {
		if (innerGroup == null) {
			String name = "Inner for " + diskMounterFactory.getCanonicalRootDir();
			privatePool = PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool(name);
			innerGroup = new RepositoryGroup(name, new RepositoryList(), privatePool);
		}
		return innerGroup;
	}

	/**
	 * The monitor gets two units of work: one to make sure disk index 0 is inserted, one to copy
	 * its md folder. The repository is then opened on the local copy rather than on the disk.
	 */
	private void initMetaRepo(IProgressMonitor monitor) throws IOException, CoreException {
		if (!initDiskMountStatus.isOK()) {
			throw new CoreException(initDiskMountStatus);
		}
		monitor.beginTask("", 2); //$NON-NLS-1$
		try {
			IStatus status = diskMounter.ensureInsertedDisk(diskLabel, 0, new SubProgressMonitor(monitor, 1));
			if (!status.isOK()) {
				throw new CoreException(status);
			}
			ICicLocation diskRoot = diskMounter.getMountedDisk().getRoot();
			ICicLocation metaRoot = diskRoot.append("md"); //$NON-NLS-1$
			// Converting the location to a File requires the disk root to be a local file
			// location.
			File metaRootFile = FileURLUtil.locationToFile(metaRoot.toString());

			File cacheDirFile = cacheDir(metaRootFile, "md", new SubProgressMonitor(monitor, 1)); //$NON-NLS-1$
			this.mdRepo = createMetaRepo("md", new CicFileLocation(cacheDirFile.toString())); //$NON-NLS-1$
		} finally {
			monitor.done();
		}
	}

	@Override
	public IRepository getMetaRepo(IProgressMonitor monitor) throws IOException, CoreException {
		if (mdRepo == null) {
			initMetaRepo(monitor);
		}
		return mdRepo;
	}

	/**
	 * The work is split into 5 parts when digests are supported, else 4: insert disk 0, optionally
	 * read the digest file, download datoc.xml into the cache, parse the table of contents, and
	 * build the utility. Only ERROR or CANCEL from the download aborts.
	 */
	private void initVolumeArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		if (!initDiskMountStatus.isOK()) {
			throw new CoreException(initDiskMountStatus);
		}
		VolumesArtifactTableOfContents.SetParameters vtocParams = VolumesArtifactTableOfContents.getVtocParameters(true);
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, vtocParams.supportDigests() ? 5 : 4);
		try {
			IStatus status = diskMounter.ensureInsertedDisk(diskLabel, 0, spm.next());
			if (!status.isOK()) {
				throw new CoreException(status);
			}

			ICicLocation diskRoot = diskMounter.getMountedDisk().getRoot();
			ICicLocation tocRoot = diskRoot.append("toc/"); //$NON-NLS-1$
			ICicLocation tocSource = tocRoot.append("datoc.xml"); //$NON-NLS-1$
			IContentInfo contentInfo = null;
			if (vtocParams.supportDigests()) {
				// attempt to read the toc digests file that contains a digest of datoc.xml
				ICicLocation digestsFileLocation = tocRoot.append(""); //$NON-NLS-1$
				TableOfContents.Toc toc = DigestTableOfContents.getDigestToc(digestsFileLocation, spm.next());
				if (toc != null) {
					TableOfContents.TocEntry tocEntry = toc.getEntry("datoc.xml"); //$NON-NLS-1$
					if (tocEntry != null) {
						// When an entry is found, its content info is passed to the download;
						// otherwise null is passed.
						contentInfo = tocEntry.getContentInfo();
					}
				}
			}
			// The cache folder is cleared and registered for deletion before the download, so a
			// failed download still leaves it to dispose.
			File tocCacheRoot = getCacheDir("toc/"); //$NON-NLS-1$
			FileUtil.rm_r(tocCacheRoot, false);
			File tocDestination = new File(tocCacheRoot, "datoc.xml"); //$NON-NLS-1$
			cachedPaths.add(tocCacheRoot); // indicate that this tree mirrors stuff out on disk

			status = TransferUtils.download(session, tocSource, tocDestination, contentInfo, spm.next());
			if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new CoreException(status);
			}
			// The toc cache path with its last segment removed is the per-set cache folder, which
			// is what the table of contents reader receives.
			ArtifactTableOfContents.TocHolder atocHolder = VolumesArtifactTableOfContents.getToc(vtocParams, session, new Path(tocCacheRoot.toString()).removeLastSegments(1), ContentInfo.EMPTY_CONTENT_INFO, spm.next());
			// The set id comes from the mounted disk's tag file rather than from the factory.
			String diskSetId = getDiskTagProperties().getProperty("diskSetId"); //$NON-NLS-1$
			datocUtil = VolumeAtocUtil.create(session, diskSetId, diskLabel, atocHolder, spm.next());
		} finally {
			spm.done();
		}
	}

	@Override
	public IStatus ensureInsertedDisk(int diskIndex, IProgressMonitor monitor) {
		if (!initDiskMountStatus.isOK()) {
			return initDiskMountStatus;
		}
		return diskMounter.ensureInsertedDisk(diskLabel, diskIndex, monitor);
	}

	@Override
	public boolean canFindAvailableDisks() {
		if (!initDiskMountStatus.isOK()) {
			return false;
		}
		return diskMounter.canFindAvailableDisks();
	}

	@Override
	public boolean isDiskAvailable(IVolumeAccessByDisk.IDisk disk, IProgressMonitor monitor) throws CoreException {
		if (!initDiskMountStatus.isOK()) {
			throw new CoreException(initDiskMountStatus);
		}
		int diskIndex = disk.getDiskIndex();
		String diskSetId = disk.getDiskSet().getId();
		if (!diskSetId.equals(getDiskSetId())) {
			return false;
		}
		IStatus status = diskMounter.ensureInsertedDiskNoPrompting(diskIndex, monitor);
		if (status.matches(IStatus.CANCEL)) {
			throw new CoreException(status);
		}
		return status.isOK();
	}

	@Override
	public DiskTagFile.DiskTagProperties getDiskTagProperties() {
		return diskMounter.getMountedDisk().getDiskTagProperties();
	}

	@Override
	public VolumeAtocUtil getVolumeArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
		if (datocUtil == null) {
			initVolumeArtifactToc(session, monitor);
		}
		return datocUtil;
	}

	@Override
	public IRepository getCurrentDiskArtifactRepo(IArtifactSession session) throws CoreException {
		if (!initDiskMountStatus.isOK()) {
			throw new CoreException(initDiskMountStatus);
		}
		if (currentDiskArtifactRepo == null) {
			initCurrentDiskArtifactRepo();
		} else {
			IDiskMounter.IMountedDisk artifactDisk = currentDiskArtifactRepo.getDisk();
			IDiskMounter.IMountedDisk mountedDisk = diskMounter.getMountedDisk();
			if (!artifactDisk.equals(mountedDisk)) {
				innerGroup.removeRepository(currentDiskArtifactRepo.getAdRepo());
				currentDiskArtifactRepo = null;
				initCurrentDiskArtifactRepo();
			}
		}

		return currentDiskArtifactRepo.getAdRepo();
	}

	/**
	 * The required context ties the inner repository to its enclosing volume repository, and it is
	 * added to the private inner group, not the default one.
	 */
	private IRepository createMetaRepo(String name, ICicLocation location) throws CoreException {
		IRepositoryInfo repInfo = RepositoryGroup.getDefault().createRepositoryInfo(name, "Remote", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
		RepositoryContext.setRequiredContext(repInfo, "EnclosingVolumeRepository"); //$NON-NLS-1$
		return RepositoryUtils.addSpecificInnerRepository(getInnerGroup(), repInfo, true, null);
	}

	/**
	 * Layout version "0" selects the Remote repository type; any other version selects ShortName.
	 */
	private IRepository createArtifactRepo(String name, ICicLocation location) throws CoreException {
		String version = diskMounter.getMountedDisk().getDiskLayoutVersion();
		IRepositoryInfo repInfo = null;
		RepositoryGroup group = getInnerGroup();
		if ("0".equals(version)) { //$NON-NLS-1$
			//old version, non short artifact repo name
			repInfo = group.createRepositoryInfo(name, "Remote", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			repInfo = group.createRepositoryInfo(name, "ShortName", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		RepositoryContext.setRequiredContext(repInfo, "EnclosingVolumeRepository"); //$NON-NLS-1$
		return RepositoryUtils.addSpecificInnerRepository(group, repInfo, true, null);
	}

	/**
	 * Unlike md, the ad folder is read straight from the mounted disk, so the repository is only
	 * valid while that disk stays inserted.
	 */
	private void initCurrentDiskArtifactRepo() throws CoreException {
		if (!initDiskMountStatus.isOK()) {
			throw new CoreException(initDiskMountStatus);
		}
		ICicLocation diskRoot = diskMounter.getMountedDisk().getRoot();

		ICicLocation artifactRoot = diskRoot.append("ad"); //$NON-NLS-1$
		IRepository arepo = createArtifactRepo("ad", artifactRoot); //$NON-NLS-1$
		currentDiskArtifactRepo = new DiskArtifactRepo(diskMounter.getMountedDisk(), arepo);
	}

	/**
	 * Half the work loads the table of contents (lazily), and half looks the artifact up. The
	 * result is null when the artifact is not listed.
	 */
	public VolumesArtifactTableOfContents.DiskInfo getDiskInfo(IArtifactSession session, IArtifact iartifact, IProgressMonitor monitor) throws IOException, CoreException {
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, 2);
		VolumeAtocUtil datoc = getVolumeArtifactToc(session, spm.next());
		VolumesArtifactTableOfContents.DiskInfo diskInfo = datoc.getDiskInfo(session, iartifact, spm.next());
		return diskInfo;
	}

	/**
	 * Adapts this helper and the outer repository to IGetDiskInfoHelper, so ClassicArtifactGet can
	 * ask for disk info, the reader helper and the outer repository.
	 */
	private IGetDiskInfoHelper getDiskInfoHelper(IRepository outerRepo) {
		IGetDiskInfoHelper getHelper = new IGetDiskInfoHelper() {

			@Override
			public VolumesArtifactTableOfContents.DiskInfo getDiskInfo(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) throws CoreException, IOException {
				return VolumeSetReaderHelperClassic.this.getDiskInfo(session, artifact, monitor);
			}

			@Override
			public VolumeSetReader.IVolumeSetReaderHelper getVsrHelper() {
				return VolumeSetReaderHelperClassic.this;
			}

			@Override
			public IRepository getOuterRepository() {
				return outerRepo;
			}

		};
		return getHelper;
	}

	/**
	 * Each operation first asks the helper for the artifact's disk. CoreException and IOException
	 * become locator error statuses instead of being thrown.
	 */
	static class ClassicArtifactGet implements IArtifactGet {
		private final IGetDiskInfoHelper diskInfoHelper;

		public ClassicArtifactGet(IGetDiskInfoHelper diskInfoHelper) {
			this.diskInfoHelper = diskInfoHelper;
		}

		@Override
		public IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) {
			VolumesArtifactTableOfContents.DiskInfo diskInfo;
			try {
				diskInfo = diskInfoHelper.getDiskInfo(session, artifact, monitor);
			} catch (CoreException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
				return status;
			} catch (IOException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
				return status;
			}
			if (diskInfo == null) {
				IStatus status = AbstractReadArtifactRepo.createArtifactNotFoundStatus(0, diskInfoHelper.getOuterRepository(), artifact);
				return status;
			}
			return Status.OK_STATUS;
		}

		@Override
		public IStatus getArtifactLocator(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor, IArtifactLocator[] result) {

			VolumesArtifactTableOfContents.DiskInfo diskInfo;
			try {
				diskInfo = diskInfoHelper.getDiskInfo(session, artifact, monitor);
			} catch (CoreException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
				return status;
			} catch (IOException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
				return status;
			}
			if (diskInfo == null) {
				IStatus status = AbstractReadArtifactRepo.createArtifactNotFoundStatus(0, diskInfoHelper.getOuterRepository(), artifact);

				return status;
			}
			// Disk numbers in the table of contents start at 1, and mounter indexes start at 0.
			// For example, disk 3 becomes index 2.
			int diskIndex = diskInfo.getDiskNum() - 1;
			IStatus statusInsertDisk = diskInfoHelper.getVsrHelper().ensureInsertedDisk(diskIndex, new SubProgressMonitor(monitor, 0));
			// A cancel is returned unchanged; any other non-OK insert status is wrapped as a
			// locator error.
			if (statusInsertDisk.matches(IStatus.CANCEL)) {
				return statusInsertDisk;
			}
			if (!statusInsertDisk.isOK()) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, statusInsertDisk, null);
				return status;
			}
			IRepository repo;
			try {
				repo = diskInfoHelper.getVsrHelper().getCurrentDiskArtifactRepo(session);
			} catch (IOException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
				return status;
			} catch (CoreException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
				return status;
			}
			// The inner repository fills a one-element array. The caller's result may be null when
			// only the status is wanted.
			IArtifactLocator[] myResult = new IArtifactLocator[1];
			IStatus status = RepoAs.IArtifactGet(repo).getArtifactLocator(session, artifact, monitor, myResult);
			if (result != null) {
				if (myResult[0] != null) {
					// The outer repository must be a VolumeRepository, because the locator is
					// wrapped with that repository's reference.
					VolumeRepository volumeRepo = (VolumeRepository) diskInfoHelper.getOuterRepository();
					result[0] = new WrappedLocator(volumeRepo.getRepositoryReference(), myResult[0]);
				} else {
					result[0] = null;
				}
			}
			return status;
		}

		@Override
		public IStatus getArtifactFile(IArtifactSession session, IArtifact artifact, IPath destination, IProgressMonitor monitor) {

			// The destination is checked before any table of contents lookup or disk prompt.
			IStatus statusDestination = FileUtil.checkDestination(destination.toFile());
			if (!statusDestination.isOK()) {
				return statusDestination;
			}

			VolumesArtifactTableOfContents.DiskInfo diskInfo;
			try {
				diskInfo = diskInfoHelper.getDiskInfo(session, artifact, monitor);
			} catch (CoreException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
				return status;
			} catch (IOException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
				return status;
			}
			if (diskInfo == null) {
				// Unlike the other two operations, not-found here is created with ERROR severity.
				IStatus status = AbstractReadArtifactRepo.createArtifactNotFoundStatus(IStatus.ERROR, diskInfoHelper.getOuterRepository(), artifact);
				return status;
			}

			int diskIndex = diskInfo.getDiskNum() - 1;
			IStatus statusInsertDisk = diskInfoHelper.getVsrHelper().ensureInsertedDisk(diskIndex, new SubProgressMonitor(monitor, 0));
			if (statusInsertDisk.matches(IStatus.CANCEL)) {
				return statusInsertDisk;
			}
			if (!statusInsertDisk.isOK()) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, statusInsertDisk, null);
				return status;
			}
			IRepository repo;
			try {
				repo = diskInfoHelper.getVsrHelper().getCurrentDiskArtifactRepo(session);
			} catch (IOException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, (IStatus) null, e);
				return status;
			} catch (CoreException e) {
				IStatus status = AbstractReadArtifactRepo.createGetArtifactLocatorError(artifact, e.getStatus(), null);
				return status;
			}
			// The file is copied by the artifact repository of the disk that was just ensured.
			return RepoAs.IArtifactGet(repo).getArtifactFile(session, artifact, destination, monitor);
		}

		@Override
		public IRepository getRepository() {
			return diskInfoHelper.getOuterRepository();
		}

	}

	@Override
	public IArtifactGet getArtifactGet(IRepository outerRepo) {
		return getArtifactGet(getDiskInfoHelper(outerRepo));
	}

	/**
	 * Public and static, so callers can supply their own disk info helper.
	 */
	public static IArtifactGet getArtifactGet(IGetDiskInfoHelper diskInfoHelper) {
		return new ClassicArtifactGet(diskInfoHelper);
	}

	@Override
	public void useArtifactLocatorsOnDisk(VolumeSetReader vsr, IArtifactSession session, IVolumeAccessByDisk.IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactsOnDisk, MultiArtifactOperationOptions options, VolumeAtocUtil.OrderedDisks usedDisks, IVolumeAccessByDisk.IDisk disk, int subRepoIndex, IProgressMonitor monitor_p) {
		useArtifactLocatorsOnDisk(vsr, this, session, diskOperation, artifactsOnDisk, options, usedDisks, disk, subRepoIndex, monitor_p);
	}

	/**
	 * Runs the disk operation for the artifacts on the given disk, inserting the disk first
	 * if the operation requires it. Failures are recorded on the operation arguments.
	 * @param vsr The volume set reader
	 * @param helper The helper used to access the disks
	 * @param session The artifact session
	 * @param diskOperation The disk operation
	 * @param artifactsOnDisk The artifacts on the disk
	 * @param options The operation options
	 * @param usedDisks The set of disks that have already been used
	 * @param disk The disk the artifacts should come from
	 * @param subRepoIndex The sub repository index
	 * @param monitor_p The progress monitor
	 */
	public static void useArtifactLocatorsOnDisk(VolumeSetReader vsr, VolumeSetReader.IVolumeSetReaderHelper helper, IArtifactSession session, IVolumeAccessByDisk.IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactsOnDisk, MultiArtifactOperationOptions options, VolumeAtocUtil.OrderedDisks usedDisks, IVolumeAccessByDisk.IDisk disk,
			int subRepoIndex, IProgressMonitor monitor_p) {

		try {
			// Every return below still runs the finally block, so done is always called. An empty
			// record list returns without setting any status.
			monitor_p.beginTask("", 100); //$NON-NLS-1$

			//Check to see if there are any artifacts 
			if (artifactsOnDisk.getRecordCount() == 0)
				return;

			//Make sure the disk is inserted
			if (diskOperation.requiresDiskInserted()) {
				// Any non-OK insert status, including cancel, is recorded as the operation's
				// failure.
				IStatus statusInsertDisk = helper.ensureInsertedDisk(disk.getDiskIndex(), new SubProgressMonitor(monitor_p, 0));
				if (!statusInsertDisk.isOK()) {
					artifactsOnDisk.setFailedOperationStatus(statusInsertDisk);
					return;
				}

				IRepository repo;
				try {
					repo = helper.getCurrentDiskArtifactRepo(session);
				} catch (IOException e) {
					IStatus status = AbstractReadArtifactRepo.createGetArtifactFilesFailedOperationError(vsr.getRepository().getLocationStr(), (IStatus) null, e);
					artifactsOnDisk.setFailedOperationStatus(status);
					return;
				} catch (CoreException e) {
					IStatus status = AbstractReadArtifactRepo.createGetArtifactFilesFailedOperationError(vsr.getRepository().getLocationStr(), e.getStatus(), null);
					artifactsOnDisk.setFailedOperationStatus(status);
					return;
				}
				// Combines the disks already used with this disk's set for the operation.
				IVolumeAccessByDisk.IDiskSetDisks allUsedDisks = disk.getDiskSet().useDisks(usedDisks);
				// The flag value 4 is SubProgressMonitor's option to prepend the main task label
				// to subtask names.
				IStatus status = diskOperation.useDisk(session, repo, disk, allUsedDisks, artifactsOnDisk, options, new SubProgressMonitor(monitor_p, 100, 4));
				// Only ERROR or CANCEL is recorded; warnings from the operation are ignored.
				if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					artifactsOnDisk.setFailedOperationStatus(status);
					return;
				}
				return;
			}

			IVolumeAccessByDisk.IDiskSetDisks allUsedDisks = disk.getDiskSet().useDisks(usedDisks);
			// When the operation does not need the disk inserted, no repository is resolved and
			// null is passed in its place.
			IStatus status = diskOperation.useDisk(session, null, disk, allUsedDisks, artifactsOnDisk, options, new SubProgressMonitor(monitor_p, 100, 4));
			if (!status.matches(IStatus.ERROR | IStatus.CANCEL))
				return;
			artifactsOnDisk.setFailedOperationStatus(status);
		} finally {
			monitor_p.done();
		}
	}

	/**
	 * The source that ClassicArtifactGet depends on: disk lookup per artifact, the reader helper
	 * for inserting disks and per-disk repositories, and the outer repository used in statuses and
	 * locators.
	 */
	public interface IGetDiskInfoHelper {
		public VolumeSetReader.IVolumeSetReaderHelper getVsrHelper();

		public VolumesArtifactTableOfContents.DiskInfo getDiskInfo(IArtifactSession session_p, IArtifact iartifact, IProgressMonitor monitor_p) throws CoreException, IOException;

		public IRepository getOuterRepository();
	}

}
