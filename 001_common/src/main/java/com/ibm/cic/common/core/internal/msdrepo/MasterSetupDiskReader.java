package com.ibm.cic.common.core.internal.msdrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTableOfContents;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.artifactrepo.ScanForDiskUtil;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.internal.volrepo.DiskMounter;
import com.ibm.cic.common.core.internal.volrepo.IDiskMounterFactory;
import com.ibm.cic.common.core.internal.volrepo.VolumeAtocUtil;
import com.ibm.cic.common.core.internal.volrepo.VolumeSetReader;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.msdrepo.MasterSetupDiskConstants;
import com.ibm.cic.common.core.msdrepo.MasterSetupDiskRepository;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.IRepositoryPool;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryContext;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.volrepo.DiskTagFile;
import com.ibm.cic.common.core.volrepo.VolumeBase;
import com.ibm.cic.common.core.volrepo.VolumeRepository;
import com.ibm.cic.common.core.volrepo.VolumesArtifactTableOfContents;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Reads a master setup disk by copying msd/repo and each msd/diskSetN folder into a temp cache and
 * opening the copies as inner repositories of a private group. Call dispose to release the
 * repositories and delete the copies.
 */
public class MasterSetupDiskReader  extends MasterSetupDiskConstants {

	private final ICicLocation root;
	private final TempUtil.UniqueTempDir cacheFolder;
	private final IRepositoryPool privatePool;
	private final RepositoryGroup innerGroup;
	private RepositoryGroup mdGroup;
	private IRepository masterRepo;
	private List diskSets; // of DiskSetInfo, sorted by diskSetNum
	private final List cachedPaths = new ArrayList(); // of File

	/**
	 * One msd/diskSetN folder. Its repositories, tag properties and TOC are created lazily from
	 * the cached copy and kept until refreshed or disposed.
	 */
	public class DiskSetInfo {
		private final Integer diskSetNum;
		private DiskTagFile.DiskTagProperties dtp;
		private VolumeAtocUtil datoc;
		private IRepository diskSetRepo;
		private IRepository diskSetMetaRepo;
		private IRepository diskSetArtifactRepo;
		private final File originalLocation;
		private final File cacheDir;
		private IRepository previousDiskSetMetaDataReference;

		public DiskSetInfo(File originalLocation, File cacheDir, Integer diskSetNum) {
			this.originalLocation = originalLocation;
			this.cacheDir = cacheDir;
			this.diskSetNum = diskSetNum;
		}

		public String toString() {
			return "diskSetNum=" + diskSetNum + " at " + originalLocation.toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void dispose() {
			if (diskSetRepo!=null) {
				diskSetRepo.refresh();
			}
			// previousDiskSetMetaDataReference is only set after getDiskSetMetaRepository has
			// filled diskSetMetaRepo, so diskSetMetaRepo is non-null here. Restoring it undoes the
			// redirect made in createMasterDiskSetMetadataRepoInVolumeRepo.
			if (previousDiskSetMetaDataReference!=null) {
				diskSetMetaRepo.setRepositoryReference(previousDiskSetMetaDataReference);
			}
		}

		public void refresh() {
			if (diskSetRepo!=null) {
				diskSetRepo.refresh();
			}
		}

		public void refreshThisOnly() {
			if (diskSetMetaRepo!=null) {
				diskSetMetaRepo.refresh();
			}
			if (diskSetArtifactRepo!=null) {
				diskSetArtifactRepo.refresh();
			}
			// Clearing datoc makes the next accessor rebuild the TOC from the refreshed
			// repositories.
			datoc = null;
		}

		public DiskTagFile.DiskTagProperties getDiskTagProperties() throws CoreException {
			if (dtp == null) {
				try {
					// The tag is read from the cached copy of the disk set with no prompting, as
					// disk index 0.
					boolean askForDisk = false;
					String diskLabel = null;
					String diskSetId = null;
					ICicLocation diskLocation = new CicFileLocation(cacheDir.toString());
					int diskIndex = 0;
					DiskMounter diskMounter =
							new DiskMounter(askForDisk, diskLocation, diskLabel, diskSetId, diskIndex);
					dtp = diskMounter.getMountedDisk().getDiskTagProperties();
				} catch (CoreException e) {
					MasterSetupDiskRepository.log.status(e.getStatus());
					throw new CoreException(e.getStatus());
				}
			}
			return dtp;
		}

		private void initDatoc(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
			if (datoc==null) {
				// Four ticks: the TOC read, the disk set repository, the disk label, and the
				// creation of the VolumeAtocUtil. The label stays null when there is no disk set
				// repository.
				SubMonitor sm = SubMonitor.convert(monitor, 4);
				try {
					ArtifactTableOfContents.TocHolder tocHolder = VolumeAtocUtil.readVolumeArtifactToc(session,
							new File(cacheDir, "toc/"), //$NON-NLS-1$
							sm.newChild(1));
					String diskSetId = getDiskTagProperties().getProperty("diskSetId"); //$NON-NLS-1$
					String label = null;
					IRepository diskRepo = getDiskSetRepository(session, sm.newChild(1));
					if (diskRepo!=null) {
						label = VolumeRepository.readDiskLabel(diskRepo, null, getDiskTagProperties(), sm.newChild(1));
					}
					datoc = VolumeAtocUtil.create(session, diskSetId, label, tocHolder, sm.newChild(1));
				} finally {
					// done is called even on failure. datoc stays null then, so a later call
					// retries.
					if(monitor != null) {
						monitor.done();
					}
				}
			}
		}

		public VolumeAtocUtil.OrderedDisks getUsedDisks(IArtifactSession session, Collection artifacts, Collection outArtifactsNotOnDisks, IProgressMonitor monitor) throws CoreException, IOException {
			// A zero-tick child lets a lazy initialization run without consuming the caller's
			// work, which goes entirely to getUsedDisks.
			initDatoc(session, new SubProgressMonitor(monitor, 0));
			return datoc.getUsedDisks(session, artifacts, outArtifactsNotOnDisks, monitor);
		}

		public String getDiskSetId() throws CoreException {
			String diskSetId = getDiskTagProperties().getProperty("diskSetId"); //$NON-NLS-1$
			return diskSetId;
		}

		public IVolumeAccessByDisk.IDiskSet getDiskSetsWithCount(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
			initDatoc(session, monitor);
			return datoc.getDiskSet();
		}

		public VolumeAtocUtil getDiskArtifactTocUtil(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
			initDatoc(session, monitor);
			return datoc;
		}

		public VolumesArtifactTableOfContents.DiskInfo getDiskInfo(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) throws IOException, CoreException {
			initDatoc(session, new SubProgressMonitor(monitor, 0));
			return datoc.getDiskInfo(session, artifact, monitor);
		}

		/**
		 * The repository is registered with the group and need NOT be deregistered.
		 */
		public IRepository getDiskSetMetaRepository(IProgressMonitor monitor) throws CoreException {
			if (diskSetMetaRepo==null) {
				File metaRootDir = new File(cacheDir, "md"); //$NON-NLS-1$
				ICicLocation location = new CicFileLocation(metaRootDir.toString());
				IRepositoryInfo repInfo = innerGroup.createRepositoryInfo("md", "Remote", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				RepositoryContext.setRequiredContext(repInfo, "EnclosingRepository"); //$NON-NLS-1$
				diskSetMetaRepo = RepositoryUtils.addSpecificInnerRepository(innerGroup, repInfo, false, monitor);
			}
			return diskSetMetaRepo;
		}
		
		/**
		 * Returns the disk set artifact repository for this instance of the disk set.
		 * It can be the regular artifact repository or the volume artifact repository (new style)
		 * 
		 * The repository is registered with the group and need NOT be deregistered.
		 */
		public IRepository getDiskSetArtifactRepository(IProgressMonitor monitor) throws CoreException {
			// The ShortName type is tried before Remote. When both fail, the ShortName exception
			// is rethrown, or the Remote one if ShortName merely returned null.
			if (diskSetArtifactRepo==null) {
				File metaRootDir = new File(cacheDir, "ad"); //$NON-NLS-1$
				ICicLocation location = new CicFileLocation(metaRootDir.toString());
				
				// try to find a SingleVolumeRepository first (shortName)
				String repoType = "ShortName"; //$NON-NLS-1$
				IRepositoryInfo repInfo = innerGroup.createRepositoryInfo("ad", repoType, "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
				RepositoryContext.setRequiredContext(repInfo, "EnclosingRepository"); //$NON-NLS-1$
				CoreException firstException = null;
				try {
					// let's see if there is a single volume repo.
					diskSetArtifactRepo = RepositoryUtils.addSpecificInnerRepository(innerGroup, repInfo, false, monitor);
				} catch (CoreException e) {
					// kept to be rethrown if the regular inner repository (remote) cannot be found either
					firstException = e;
				}
				if (diskSetArtifactRepo==null) {
					// try to find a regular repository (remote)
					repoType = "Remote"; // probably an inner repository (Remote) //$NON-NLS-1$
					repInfo = innerGroup.createRepositoryInfo("ad", repoType, "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
					RepositoryContext.setRequiredContext(repInfo, "EnclosingRepository"); //$NON-NLS-1$
					try {
						diskSetArtifactRepo = RepositoryUtils.addSpecificInnerRepository(innerGroup, repInfo, false, monitor);
					} catch (CoreException e) {
						// if we don't find any repository, the original exception is more related to the problem at hand
						throw firstException != null ? firstException : e;
					}
				}
			}
			return diskSetArtifactRepo;
		}

		/**
		 * The repository is registered with the group and need NOT be deregistered.
		 * 
		 * @return the repository or null if not set. 
		 */
		public IRepository getDiskSetRepository(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException {
			if (diskSetRepo==null) {
				ICicLocation location = null;
				String diskSetId = getDiskTagProperties().getProperty("diskSetId"); //$NON-NLS-1$
				final DiskMounter disk1Mounter = findDisk(diskSetId, 1);
				// If disk 1 can't be found by scanning, the repository is located at the suggested
				// location instead, and disk 1 is not asked for.
				File fileDisk1 = disk1Mounter!=null ? disk1Mounter.getMountedDisk().getRoot().toFile() : null;
				if (fileDisk1!=null) {
					location = new CicFileLocation(fileDisk1.toString());
				} else {
					location = getSuggestedDiskLocation();
				}

				final DiskTagFile.DiskTagProperties diskTagProperties = getDiskTagProperties();
				IRepositoryInfo repInfo = innerGroup.createRepositoryInfo("diskSet" + diskSetId, //$NON-NLS-1$
						"Volume", "0.0.0.1", location, null); //$NON-NLS-1$ //$NON-NLS-2$
				repInfo.setProperty("AskForDisk1", Boolean.FALSE); //$NON-NLS-1$
				repInfo.setProperty("diskSetId", diskSetId); //$NON-NLS-1$

				VolumeRepository.IExtDisk1Info disk1Info = new VolumeRepository.IExtDisk1Info() {

					public boolean canFindAvailableDisks(DiskMounter currentDisk) {
						if (currentDisk!=null) {
							return currentDisk.canFindAvailableDisks();
						}
						return MasterSetupDiskReader.this.canFindAvailableDisks();
					}

					public DiskMounter findDisk(int diskNum) {
						if (diskNum==1) {
							// Disk 1 is re-checked on every lookup without prompting, so a disk
							// removed after the repository was created yields null.
							if (disk1Mounter!=null) {
								// re-ensure that its still present
								IStatus status = disk1Mounter.ensureInsertedDiskNoPrompting(0, new NullProgressMonitor());
								if (status.isOK()) {
									return disk1Mounter;
								}
							}
							return null;
						}
						return MasterSetupDiskReader.this.findDisk(diskSetId, diskNum);
					}
					public ICicLocation getSuggestedDiskLocation(int diskNum) {
						return MasterSetupDiskReader.this.getSuggestedDiskLocation();
					}
					public String getDiskSetId() {
						return diskSetId;
					}
					public IRepository getMasterDiskSetArtifactRepo(IProgressMonitor m) throws CoreException {
						return DiskSetInfo.this.getDiskSetArtifactRepository(m);
					}
					public void createMasterDiskSetMetadataRepoInVolumeRepo(IRepository volumeRepo, IProgressMonitor m) throws CoreException {
						IRepository metadataRepo = DiskSetInfo.this.getDiskSetMetaRepository(m);
						// The original reference is saved before being replaced so that
						// DiskSetInfo.dispose can restore it. This runs only once per DiskSetInfo,
						// when diskSetRepo is first created, so the saved value is never an
						// already-redirected reference.
						previousDiskSetMetaDataReference  = metadataRepo.getRepositoryReference();
						IRepository diskSetRef = volumeRepo.getRepositoryReference();
						metadataRepo.setRepositoryReference(diskSetRef);
					}
					public IRepository getInnerMetaRepo() {
						return diskSetMetaRepo;
					}
					public VolumeAtocUtil getVolumeAtocUtil(IArtifactSession session, IProgressMonitor m) throws CoreException, IOException {
						return getDiskArtifactTocUtil(session, m);
					}

					public DiskTagFile.DiskTagProperties getDiskTagProperties() {
						return diskTagProperties;
					}

					public IDiskMounterFactory getDiskMounterFactory(final String diskLabel) {
						return new IDiskMounterFactory() {
							public DiskMounter mount(Boolean argAskForDisk, Integer argDiskIndex) throws CoreException {
								// find existing disk or create a new one.
								int diskIndex = argDiskIndex!=null ? argDiskIndex.intValue() : 0;
								DiskMounter diskMounter = findDisk(diskIndex+1); 
								if (diskMounter != null) {
									return diskMounter;
								}
								ICicLocation diskLocation = getSuggestedDiskLocation(diskIndex+1);
								// A null argAskForDisk means prompt for the disk.
								boolean askForDisk1 = argAskForDisk==null || argAskForDisk.booleanValue();
								diskMounter =
										new DiskMounter(askForDisk1, diskLocation, diskLabel, getDiskSetId(), diskIndex);
								// The layout version is checked only for a newly created mounter,
								// not for one returned by findDisk.
								VolumeSetReader.checkLayoutVersionCompatible(diskMounter.getMountedDisk());
								return diskMounter;
							}

						};
					}
					public void refresh() {
						refreshThisOnly();
					}
				};
				repInfo.setProperty("extDisk1Info", disk1Info); //$NON-NLS-1$


				// diskSetRepo may be null here. In that case the metadata reference is left
				// unchanged.
				boolean skipReferenceSearch = true;
				diskSetRepo = innerGroup.addExistingRepository(repInfo, skipReferenceSearch);
				if (diskSetRepo!=null) {
					disk1Info.createMasterDiskSetMetadataRepoInVolumeRepo(diskSetRepo, new SubProgressMonitor(monitor, 0));
				}
			}
			return diskSetRepo;
		}

	}

	/**
	 * Each reader gets its own private repository pool. Repositories opened here are not shared
	 * with other readers, and dispose releases the pool.
	 */
	public MasterSetupDiskReader(ICicLocation root, TempUtil.UniqueTempDir cdsetCacheFolder) {
		this.root = root;
		this.cacheFolder = cdsetCacheFolder;
		String name = "MasterSetupDisk at " + root; //$NON-NLS-1$
		this.privatePool = PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool(name);
		this.innerGroup = new RepositoryGroup(name, new RepositoryList(), privatePool); 
	}

	/**
	 * Attempts to find and return a single disk of a disk set 
	 * based on diskSetId and disk number.
	 */
	public DiskMounter findDisk(String wantedDiskSetId, int wantedDiskNumber) {
		File dir = getFindAvailableDisksRootDir();
		if (dir==null) {
			return null;
		}
		return ScanForDiskUtil.findOfferingThenDiskFolder(dir, wantedDiskSetId, wantedDiskNumber);
	}

	private File getFindAvailableDisksRootDir() {
		File file = null;;
		try {
			file = FileURLUtil.locationToFile(root.toString());
		} catch (MalformedURLException e) {
			MasterSetupDiskRepository.log.error(e);
			return null;
		}
		String dirName = file.getName();
		// Scanning for disks is only possible when the root folder's name is accepted by
		// isCanFindAvailableDisksFolder. The folder that gets scanned is the root's parent: for
		// root /a/b, disks are searched in /a.
		if (!isCanFindAvailableDisksFolder(dirName)) {
			return null;
		}
		File parentDir = file.getParentFile();
		if (parentDir==null) {
			return null;
		}
		return parentDir;
	}

	/**
	 * Returns true if it possible to call
	 * {@link #findDisk(String, int)}.
	 * That is, the root location is a folder accepted by isCanFindAvailableDisksFolder
	 * and has a parent folder.
	 */
	public boolean canFindAvailableDisks() {
		File dir = getFindAvailableDisksRootDir();
		if (dir!=null) {
			return true;
		}
		return false;
	}

	private ICicLocation getSuggestedDiskLocation() {
		ICicLocation location;
		if (canFindAvailableDisks()) {
			// removes the last segment of the root if there are enough segments
			if(root.getSize()>1) {
				location = root.removeLastSegment();
			} else {
				// it returns the root
				location = root;
			}
		} else {
			// it returns the root
			location = root;
		}

		return location;
	}

	public List getDiskSets(IProgressMonitor monitor) throws CoreException, IOException {
		if (diskSets==null) {
			cacheDiskSetInfo(monitor);
		}
		return diskSets;
	}

	/**
	 * The order matters. Disk sets first restore their metadata references, then the groups are
	 * emptied, then the private pool is released, and only then are the cached copies deleted.
	 */
	public void dispose() {
		if (diskSets!=null) {
			for (Iterator iterator = diskSets.iterator(); iterator.hasNext();) {
				DiskSetInfo diskSetInfo = (DiskSetInfo) iterator.next();
				diskSetInfo.dispose();
			}
		}
		if (innerGroup!=null) {
			innerGroup.removeAllRepositories();
		}
		if (mdGroup!=null) {
			mdGroup.removeAllRepositories();
		}
		if (privatePool!=null) {
			PrivateRepositoryPools.INSTANCE.releasePrivatePool(privatePool);
		}
		for (Iterator iter = cachedPaths.iterator(); iter.hasNext();) {
			File dir = (File) iter.next();
			FileUtil.rm_r(dir, true);
		}
		cacheFolder.cleanEmptyDirsLogIOE();
		// Resetting these fields makes a later getDiskSets or initMasterRepo copy the disk
		// contents again.
		masterRepo = null;
		diskSets = null;
		cachedPaths.clear();
	}

	public void refresh() {
		if (diskSets!=null) {
			for (Iterator iterator = diskSets.iterator(); iterator.hasNext();) {
				DiskSetInfo diskSetInfo = (DiskSetInfo) iterator.next();
				diskSetInfo.refresh();
			}
		}
		if (innerGroup!=null) {
			innerGroup.refresh();
		}
		if (mdGroup!=null) {
			mdGroup.refresh();
		}
	}

	private File cacheDir(File srcRoot, String tmpArea, IProgressMonitor monitor) throws IOException {
		File cacheDir = getCacheDir(tmpArea);
		// The folder is recorded before it is cleared and copied, so dispose also deletes a
		// partial copy left by a failed copyDir.
		cachedPaths.add(cacheDir);
		FileUtil.rm_r(cacheDir, false);
		FileUtil.copyDir(srcRoot, cacheDir, monitor);
		return cacheDir;
	}

	private File getCacheDir(String tmpArea) {
		IPath cacheDir = new Path(cacheFolder.getUniqueTempDir().getAbsolutePath());
		// Keyed by this reader's hashCode, so readers that share one temp folder normally write to
		// separate subfolders.
		cacheDir = cacheDir.append("msd@" + hashCode()); //$NON-NLS-1$
		cacheDir = cacheDir.append(tmpArea);
		File cacheDirFile = cacheDir.toFile();
		FileUtil.ensureDestinationDirectory(cacheDirFile);
		return cacheDirFile;
	}


	/**
	 * Creates and returns the inner repository reference containing artifacts (CIC) for
	 * the master setup disk. 
	 * 
	 * @throws CoreException if the repository cannot be created.
	 */
	private static IRepository openMasterRepo(IRepositoryGroup group, ICicLocation location)  throws CoreException, IOException {
		IRepositoryInfo repInfo = group.createRepositoryInfo("msd/repo", null, null, location, null); //$NON-NLS-1$
		RepositoryContext.setRequiredContext(repInfo, "EnclosingRepository"); //$NON-NLS-1$
		return group.addExistingRepository(repInfo, true);
	}

	/**
	 * Caches the msd/repo location in the repo/ folder and opens it as the master repository.
	 */
	public void initMasterRepo(IRepository msdRepo, IProgressMonitor monitor) throws IOException, CoreException {
		// monitor must not be null, because beginTask is called on it directly.
		monitor.beginTask("", 1); //$NON-NLS-1$
		try {
			ICicLocation metaRoot = root.append("msd/repo"); //$NON-NLS-1$
			File metaRootFile = FileURLUtil.locationToFile(metaRoot.toString());
			// msd/repo is copied into the cache's repo folder, and the master repository is opened
			// from that copy, not from the disk.
			File cacheDirFile = cacheDir(metaRootFile, "repo", new SubProgressMonitor(monitor, 1)); //$NON-NLS-1$
			ICicLocation location = new CicFileLocation(cacheDirFile.toString());
			IRepository repo = openMasterRepo(innerGroup, location);
			masterRepo = repo;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the master artifact repository containing the unique list of all CIC artifacts 
	 * part of the MSD, all offerings combined.
	 * 
	 * The caller should not deregister this repository.
	 * 
	 * It may be null if there is no CICs in MSD repo/ folder.
	 * 
	 * @return the master repository, or null.
	 */
	public IRepository getMasterRepo(IProgressMonitor monitor) {
		return getMasterRepo();
	}

	/**
	 * It may be null if there is no CICs in MSD repo/
	 * 
	 * @return the master repository, or null.
	 */
	public IRepository getMasterRepo() {
		return masterRepo;
	}

	/**
	 * Returns a group of all metadata repositories
	 */
	public IRepositoryGroup getMetaRepoGroup(IRepository msdRepo, IProgressMonitor monitor) throws IOException, CoreException {
		// The group is built once: the master repository first, if present, and then each disk set
		// repository in diskSetNum order.
		if (mdGroup==null) {
			String name =  "MasterSetupDisk metadatagroup at " + root; //$NON-NLS-1$
			mdGroup = new RepositoryGroup(name, new RepositoryList(), privatePool);
			IRepository repo =getMasterRepo(monitor);
			IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
			try {

				if (repo!=null) {
					mdGroup.addExistingRepository(repo, false);
				}

				List sets = getDiskSets(new SubProgressMonitor(monitor, 0));
				SubMonitor sm = SubMonitor.convert(monitor, sets.size());
				for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
					DiskSetInfo diskSetInfo = (DiskSetInfo) iterator.next();
					repo = diskSetInfo.getDiskSetRepository(session, sm.newChild(1));
					if (repo!=null) {
						mdGroup.addExistingRepository(repo, false);
					}
				}
			} catch (CoreException e) {
				mdGroup.removeAllRepositories();
				mdGroup = null;
				throw e;
			} catch (IOException e) {
				mdGroup.removeAllRepositories();
				mdGroup = null;
				throw e;
			} finally {
				// The session only serves the TOC reads done while adding repositories, and it is
				// closed whether or not those succeed.
				session.close();
			}
		}
		return mdGroup;
	}

	/**
	 * caches the data/metadata related to the disk sets in the msd folder
	 */
	private void cacheDiskSetInfo(IProgressMonitor monitor) throws CoreException, IOException {
		ICicLocation msd = root.append("msd"); //$NON-NLS-1$
		File folder = FileURLUtil.locationToFile(msd.toString());
		String[] files = folder.list();
		// list() returns null when msd is missing or is not a directory. That case gives an empty
		// disk set list, not an error.
		if (files==null) {
			diskSets = new ArrayList();
			return; // no disk set in this msd
		}
		ArrayList fileMatches = new ArrayList(files.length); // of Integer
		for (String fileName : files) {
			int index = fileName.indexOf("diskSet"); //$NON-NLS-1$
			if (index==0) {
				// "diskSet12" yields 12. A bare "diskSet" or a "diskSetX" fails to parse and is
				// skipped with only a debug log.
				String numberText = fileName.substring("diskSet".length()); //$NON-NLS-1$
				Integer diskSetNum = null;
				try {
					diskSetNum = Integer.valueOf(numberText);
				} catch (NumberFormatException e) {
					String msg = NLS.bind("Ignoring path {0}. Failed to parse {1} as number.", new File(folder, fileName), numberText); //$NON-NLS-1$
					MasterSetupDiskRepository.log.debug(msg);
					continue;
				}
				// minimal sanity check
				File diskSet = new File(folder, fileName);
				File f = new File(diskSet, VolumeBase.PATH_DATOC_FILE.toString());
				// A folder whose number parses but which lacks the volume TOC or diskTag.inf fails
				// the whole scan instead of being skipped.
				checkFileExists(f);
				f = new File(diskSet, "diskTag.inf"); //$NON-NLS-1$
				checkFileExists(f);
				fileMatches.add(diskSetNum);
			}
		}
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, fileMatches.size());
		// diskSets is assigned only after every sanity check has passed and every disk set has been
		// copied. A missing file or a failed copy leaves diskSets null, so the next getDiskSets
		// call scans again.
		List sets = new ArrayList(fileMatches.size());
		// The sort is numeric, not by name: diskSet2 comes before diskSet10.
		Collections.sort(fileMatches);
		for (Iterator iterator = fileMatches.iterator(); iterator.hasNext();) {
			Integer diskSetNum = (Integer) iterator.next();
			String diskSet = "diskSet" + diskSetNum.toString(); //$NON-NLS-1$
			File sourceDir = new File(folder, diskSet); 
			File cacheDir = cacheDir(sourceDir, diskSet, spm.next());
			sets.add(new DiskSetInfo(sourceDir, cacheDir, diskSetNum));
		}
		diskSets = sets;
	}

	private void checkFileExists(File f) throws CoreException {
		if (!f.exists()) {
			String msg = NLS.bind(Messages.MasterSetupDiskReader_ExpectedFileNotFound, f);
			IStatus status = Statuses.ERROR.get(msg);
			throw new CoreException(status);
		}
	}
		
}
