/*
 * A read-only repository over a set of disks (volumes). Metadata queries go to a metadata
 * repository that a VolumeSetReader supplies, and artifact queries go to an anonymous
 * VolumeArtifactRepository that reads through the same reader. updateRepositoryInfo, which runs
 * when the repository is opened, builds the reader in one of two ways: by locating disk 1 through
 * the classic helper, or from an IExtDisk1Info object stored in the repository info. Until then
 * vsr and artifactRepo are null, so the delegating methods need the open step first.
 * canAddExistingRepository probes the disks with a short-lived helper before any reader exists,
 * and disposal undoes the open step.
 */
package com.ibm.cic.common.core.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.internal.volrepo.DiskMounter;
import com.ibm.cic.common.core.internal.volrepo.IDiskMounterFactory;
import com.ibm.cic.common.core.internal.volrepo.VolumeArtifactRepository;
import com.ibm.cic.common.core.internal.volrepo.VolumeAtocUtil;
import com.ibm.cic.common.core.internal.volrepo.VolumeSetReader;
import com.ibm.cic.common.core.internal.volrepo.VolumeSetReaderHelperClassic;
import com.ibm.cic.common.core.internal.volrepo.VolumeSetReaderHelperViaMasterDisk;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.repository.AbstractBaseRepository;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryContext;
import com.ibm.cic.common.core.repository.RepositorySiteProperties;
import com.ibm.cic.common.core.repository.RepositoryStatus;
import com.ibm.cic.common.core.utils.SplitIdVersionUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Repository type adapter for the "diskset" (volume repository)
 * <p>
 * Contains metadata (some of it stored as a p2 repository) and
 * artifact files (the volume repository layout).
 * <p>
 * However, does not implement IWritable* Meaning: it must be prepared completely
 * before it is used. We also must refuse to create new volume repositories.
 * <p>
 * The VolumeSetReader class actually manipulates the physical disks.
 * 
 * @see VolumeSetReader
 * 
 */

public class VolumeRepository extends AbstractBaseRepository {
	public static final String REPOSITORY_TYPE = "Volume"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$
	
	static public final String PROP_ASKFOR_DISK1 = "AskForDisk1"; //$NON-NLS-1$
	static public final String PROP_DISK_SET_ID = "diskSetId"; //$NON-NLS-1$
	static public final String PROP_DISK1_LOCATION = "disk1Location"; // where disk1 was mounted when repo added. For restoration of repo. //$NON-NLS-1$
	static public final String PROP_OPEN_FROM_ANY_ESD_DISK_LOCATION = "AllowOpenFromAnyESDDisk"; //$NON-NLS-1$

	static public final String PROP_DISK_SET_LABEL = "diskSetLabel"; //$NON-NLS-1$
	public static final String PROP_EXTERNAL_DISK1_INFO = "extDisk1Info"; //$NON-NLS-1$

	public static final Logger log = Logger.getLogger(VolumeRepository.class, ComIbmCicCommonCorePlugin.getDefault());
	
	/**
	 * Reader for the disk set. It is null until updateRepositoryInfo assigns it, and the anonymous
	 * artifact repository reads this field on every call instead of keeping its own copy.
	 */
	private VolumeSetReader vsr;
	/**
	 * Held only so that disposeContained can restore the metadata repository's reference. It is
	 * set only on the classic path, when the reader returned a non-null metadata repository.
	 */
	private IRepository metaDataRepoForDisposeOnly;
	/**
	 * The reference the metadata repository had before updateRepositoryInfo pointed it at this
	 * repository's reference. disposeContained puts it back.
	 */
	private IRepository previousMetaDataReference; // make sure we do not dispose it
	/**
	 * Built at the end of updateRepositoryInfo on both paths. getAdapter and every artifact TOC
	 * method delegate to it, so they need the repository to be opened first.
	 */
	private IReadArtifactRepo artifactRepo;
	
	static private void log(IStatus status) {
		log.status(status);
	}
	
	/**
	 * Wraps the exception in an ERROR status that carries the plugin id, the exception message and
	 * the exception, so both helpers log through the same status call.
	 */
	static private void log(Exception e) {
		IStatus status = new Status(IStatus.ERROR,  ComIbmCicCommonCorePlugin.getPluginId(), IStatus.ERROR, e.getMessage(), e);
		log(status);
	}

	/**
	 * Single entry point for all metadata delegation. It requires vsr to have been set by
	 * updateRepositoryInfo.
	 */
	private IRepository getMetaRepo(IProgressMonitor monitor) throws IOException, CoreException {
		return vsr.getMetaRepo(monitor);
	}
	
	public VolumeRepository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
	}
	
	/**
	 * Adds null-valued entries for the external disk-1 info key and the ask-for-disk-1 key to the
	 * map, after the base class has filled it.
	 */
	@Override
	protected void setSerializeRepositoryInfoCustomMap(Map map) {
		super.setSerializeRepositoryInfoCustomMap(map);
		map.put(PROP_EXTERNAL_DISK1_INFO, null);
		map.put(PROP_ASKFOR_DISK1, null);
	}
	
	@Override
	public String serializeRepositoryInfo() {
		// When external disk-1 info is present, the disk set label read from the artifact TOC is
		// appended as one more custom entry. On CoreException or IOException the error is logged
		// and the base string is returned unchanged.
		String s = super.serializeRepositoryInfo();
		RepositoryInfo repoInfo = (RepositoryInfo) getRepositoryInfo();
		IExtDisk1Info extMasterDisk = (IExtDisk1Info) repoInfo.getProperty(PROP_EXTERNAL_DISK1_INFO);
		if (extMasterDisk != null) {
			try {
				StringBuffer sb = new StringBuffer(s);
				// A short-lived artifact session exists only to read the TOC and is closed right
				// after, before the label is taken from the returned object.
				IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
				VolumeAtocUtil deltaAtocUtil = vsr.getVolumeArtifactToc(session, new NullProgressMonitor());
				session.close();
				String diskLabel = deltaAtocUtil.getDiskSet().getLabel();
				// The comma separates the appended entry from the entries written by the base
				// serialization. Nothing is appended when the disk set has no label.
				if (diskLabel != null) {
					sb.append(","); //$NON-NLS-1$
					RepositoryInfo.serializeCustomValue(sb, PROP_DISK_SET_LABEL, diskLabel, null);
				}
				return sb.toString();
			} catch (CoreException e) {
				log.status(e.getStatus());
			} catch (IOException e) {
				log.error(e);
			}
		}
		return s;
	}
	
	@Override
	public IRepository getRepositoryReference() {
		return super.getRepositoryReference();
	}

	/**
	 * Like the other getAll methods below, this forwards to the metadata repository. On
	 * IOException or CoreException it logs and returns Collections.EMPTY_LIST, so callers see an
	 * empty result rather than an error.
	 */
	@Override
	public List getAllFixes(boolean includeUnavailable, IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllFixes(includeUnavailable, monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List getAllAssemblies(IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllAssemblies(monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List getAllSus(IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllSus(monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List getAllSuFragments(IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllSuFragments(monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List getAllIus(IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllIus(monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllOfferings(includeUnavailable, monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List getAllUpdates(IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		// unavailable updates are excluded by default
		return getAllUpdates(false, offeringId, offeringVersion, progressMonitor);
	}
	/**
	 * Passes includeUnavailable through unchanged. The two-argument overload above fixes it to
	 * false.
	 */
	@Override
	public List getAllUpdates(boolean includeUnavailable, IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		try {
			return getMetaRepo(progressMonitor).getAllUpdates(includeUnavailable, offeringId, offeringVersion, progressMonitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Unlike the list queries, failures are not hidden. An IOException is logged and rethrown as
	 * UnsupportedOperationException, and a CoreException's status is logged and returned. A null
	 * monitor is passed to the reader here.
	 */
	@Override
	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		try {
			return getMetaRepo(null).unsetUpdateOffering(updateOffering);
		} catch (IOException e) {
			log(e);
			throw new UnsupportedOperationException();
		} catch (CoreException e) {
			log(e.getStatus());
			return e.getStatus();
		}
	}

	@Override
	public List getAllShareableEntities(IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllShareableEntities(monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	
	@Override
	public List getAllContentElements(IProgressMonitor monitor) {
		try {
			return getMetaRepo(monitor).getAllContentElements(monitor);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns null when the metadata repository cannot be reached.
	 */
	@Override
	public IContentRepository getContentRepository(IContent element) {
		try {
			// no progress monitor is passed in, so use one that is not visible to the caller.
			return getMetaRepo(new NullProgressMonitor()).getContentRepository(element);
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return null;
	}

	/**
	 * The repository holds both metadata and artifacts but can store neither, because the disk set
	 * is prepared completely beforehand.
	 */
	@Override
	public boolean containsMetadata() {
		return true;
	}

	@Override
	public boolean containsArtifacts() {
		return true;
	}

	@Override
	public boolean canStoreMetadata() {
		return false;
	}

	@Override
	public boolean canStoreArtifacts() {
		return false;
	}

	/**
	 * A missing property reads as false. The value must be a Boolean, or the cast fails.
	 */
	static public boolean getAskForDisk1(IRepositoryInfo repInfo) {
		Boolean askForDiskProp = (Boolean) repInfo.getProperty(PROP_ASKFOR_DISK1);
		boolean askForDisk1 = askForDiskProp != null ? askForDiskProp.booleanValue()  : false;
		return askForDisk1;
	}

	/**
	 * Runs only when the base check passes. Without external disk-1 info, it opens the disk set
	 * with a throwaway helper, checks the disk's RequireContext property, and records the disk set
	 * id and disk 1 location in the repository info. With external info, it only copies that
	 * info's disk set id.
	 */
	@Override
	public IStatus canAddExistingRepository(IProgressMonitor progressMonitor) {
		IStatus result = super.canAddExistingRepository(progressMonitor);
		if (result.isOK()) {
			IRepositoryInfo repoInfo = getRepositoryInfo();
			IExtDisk1Info extMasterDisk = (IExtDisk1Info) repoInfo.getProperty(PROP_EXTERNAL_DISK1_INFO);
			if (extMasterDisk == null) {
				ICicLocation location = getLocation();
				try {
					// The temp folder is obtained here but not created, whereas
					// updateRepositoryInfo calls create() on its own folder before opening.
					TempUtil.UniqueTempDir cdsetCacheFolder = TempUtil.getUniqueTempDir(null, "cicvolcache"); //$NON-NLS-1$
					String requestedDiskSetId = repoInfo.getStringProperty(PROP_DISK_SET_ID);
					Boolean b = (Boolean) repoInfo.getProperty(PROP_OPEN_FROM_ANY_ESD_DISK_LOCATION);
					// A missing allow-any-ESD-disk property means false.
					boolean allowOpenFromAnyESDDiskLocation = b != null ? b.booleanValue() : false;
					boolean askForDisk1 = false;
					/* this property is not read if open from any esd disk enabled */
					if (!allowOpenFromAnyESDDiskLocation)
						askForDisk1 = getAskForDisk1(getRepositoryInfo());
					VolumeSetReaderHelperClassic helper = VolumeSetReaderHelperClassic.open(askForDisk1, location, requestedDiskSetId, allowOpenFromAnyESDDiskLocation, cdsetCacheFolder, progressMonitor);
					String requireContext = helper.getDiskTagProperties().getProperty("RequireContext"); //$NON-NLS-1$
					// RequireContext comes from the disk tag properties. An ERROR from the context
					// check aborts via CoreException, whose status becomes the result. A WARNING
					// is only logged and the add continues.
					if (requireContext != null) { 
						HashMap map = new HashMap();
						map.put("RequireContext", requireContext); //$NON-NLS-1$
						IStatus statusCheckContext = RepositoryContext.getInstance().checkRequiredContext(getRepositoryInfo(), map);
						if (statusCheckContext.matches(IStatus.ERROR)) {
							throw new CoreException(statusCheckContext);
						} else if (statusCheckContext.matches(IStatus.WARNING)) {
							log.status(statusCheckContext);
						}
					}
					// Overwrites any requested disk set id with the one actually found on the
					// disk, so later isRepInfoMatchingRepositoryObject checks compare against the
					// real disk.
					String diskSetId = helper.getDiskTagProperties().getProperty(PROP_DISK_SET_ID);
					getRepositoryInfo().setProperty(PROP_DISK_SET_ID, diskSetId);
					getRepositoryInfo().setProperty(PROP_DISK1_LOCATION, helper.getDisk1Location());
					helper.dispose();
					result = Status.OK_STATUS;
				} catch (CoreException e) {
					// note: we cannot run the code in vsr.getStatus(boolean, IProgressMonitor)
					// because it uses vsr and in case the add-existing-repo was launched,
					// the vsr has not been set.
					// Therefore: run the code functionally equivalent here.
					return e.getStatus();
				}
			} else { // has masterDiskInfo
				String diskSetId = extMasterDisk.getDiskSetId();
				getRepositoryInfo().setProperty(PROP_DISK_SET_ID, diskSetId);
				result = Status.OK_STATUS;
			}
		}
		return result;
	}

	@Override
	public IStatus getStatus(boolean reEvaluate, IProgressMonitor monitor) {
		// Before the repository is opened there is no reader, and the status is reported as OK.
		if (vsr == null)
			return Status.OK_STATUS;
		return vsr.getStatus(reEvaluate, monitor);
	}

	@Override
	public IStatus isRepInfoMatchingRepositoryObject(IRepositoryInfo repInfo) {
		IStatus status = super.isRepInfoMatchingRepositoryObject(repInfo);
		if (status.isOK() == false)
			// first: must be same site
			return status;
		// A mismatch is reported only when the incoming info names a disk set id. For example,
		// incoming "A" against stored "B" gives error 6001, while an incoming info with no id
		// passes once the base check succeeds.
		if(repInfo.getProperty(PROP_DISK_SET_ID) != null && 
				repInfo.getProperty(PROP_DISK_SET_ID).equals(getRepositoryInfo().getProperty(PROP_DISK_SET_ID))==false) {
			return Statuses.ERROR.get(6001,
					Messages.Repo_CantAddExistingRepository);
		}

		return Status.OK_STATUS;
	}

	// called when repository is opened
	@Override
	protected void updateRepositoryInfo(IRepositoryInfo repInfo)
			throws CoreException, IOException {
		super.updateRepositoryInfo(repInfo);
		// The repository is marked non-writable on every open, after the base class has applied
		// the info.
		setWritable(false);

		IExtDisk1Info extMasterDisk = (IExtDisk1Info) repInfo.getProperty(PROP_EXTERNAL_DISK1_INFO);
		ICicLocation location = repInfo.getLocation();
		if (extMasterDisk == null) {
			// Classic path: the cache folder is created before the helper opens the disks into it.
			TempUtil.UniqueTempDir cdsetCacheFolder = TempUtil.getUniqueTempDir(null, "cicvolcache"); //$NON-NLS-1$
			cdsetCacheFolder.create();
			String requestedDiskSetId = repInfo.getStringProperty(VolumeRepository.PROP_DISK_SET_ID);
			boolean askForDisk1 = getAskForDisk1(repInfo);
			// Unlike canAddExistingRepository, this passes false for opening from any ESD disk, so
			// only the stored ask-for-disk-1 flag affects how disk 1 is located.
			VolumeSetReaderHelperClassic helper = VolumeSetReaderHelperClassic.open(askForDisk1, location, requestedDiskSetId, false, cdsetCacheFolder, new NullProgressMonitor());
			vsr = new VolumeSetReader(helper);
			vsr.setOuterRepo(this);
			IRepository metadataRepo = null;
			// If the metadata repository cannot be loaded, the reader is disposed before the
			// exception propagates. The vsr field still points to the disposed reader.
			try {
				metadataRepo = vsr.getMetaRepo(new NullProgressMonitor());
			} catch (CoreException e) {
				vsr.dispose();
				throw e;
			} catch (IOException e) {
				vsr.dispose();
				throw e;
			}
			// The metadata repository is pointed at this repository's reference, so its content is
			// attributed to this repository. The old reference is saved so disposeContained can
			// restore it.
			if (metadataRepo != null) {
				metaDataRepoForDisposeOnly = metadataRepo;
				previousMetaDataReference = metadataRepo.getRepositoryReference();
				metadataRepo.setRepositoryReference(getRepositoryReference());
				// readDiskLabel also writes the disk set id into repInfo. The label is stored only
				// when an offering matches.
				String diskLabel = readDiskLabel(metadataRepo, repInfo, vsr.getDiskTagProperties(), new NullProgressMonitor());
				if (diskLabel != null) {
					helper.setDiskLabel(diskLabel);
					repInfo.setProperty(VolumeRepository.PROP_DISK_SET_LABEL, diskLabel);
				}
			}
		} else { // has masterDisk (i.e. missing diskOne)
			// External path: no metadata repository is captured here, so disposeContained only
			// disposes the reader.
			VolumeSetReaderHelperViaMasterDisk helper = new VolumeSetReaderHelperViaMasterDisk(extMasterDisk);
			vsr = new VolumeSetReader(helper);
			vsr.setOuterRepo(this);
		}
		
		// Both overrides resolve to this repository's state at call time, so the artifact side
		// always uses the current vsr and reports this object as its repository.
		artifactRepo  = new VolumeArtifactRepository(location.toString()) {
			
			@Override
			public VolumeSetReader getVolumeSetReader() {
				return VolumeRepository.this.vsr;
			}
			
			@Override
			public IRepository getRepository() {
				return VolumeRepository.this;
			}
		};
	}
	
	/**
	 * @return the offering or fix label for the disk set id, or null if none is found
	 */
	static public String readDiskLabel(
			IRepository repo, 
			IRepositoryInfo repoInfo, 
			DiskTagFile.DiskTagProperties diskProperties, 
			IProgressMonitor monitor) {
		// When repoInfo is non-null, the disk set id from the disk tag properties is written into
		// it, even if no label is found afterwards.
		String diskSetId = diskProperties.getProperty(PROP_DISK_SET_ID);
		if (repoInfo != null) {
			repoInfo.setProperty(VolumeRepository.PROP_DISK_SET_ID, diskSetId);
		}
		// The id is split at an underscore into an id and a version. When no version part results,
		// the label stays null and no offering lookup is made.
		Object idAndVersion[] = SplitIdVersionUtil.splitIdUnderscoreVersion(diskSetId);
		String diskLabel = null;
		if (idAndVersion[1] != null) {
			String id = (String) idAndVersion[0];
			Version version = (Version) idAndVersion[1];
			// The label comes from the offering or fix with exactly that id and version. If the
			// repository has no such offering, null is returned.
			IOffering offering = repo.findOffering(new SimpleIdentity(id), version, monitor);
			if (offering != null) {
				boolean showInternalVersion = false; // disk version is internal-version, by definition
				diskLabel = OfferingUtil.getOfferingOrFixLabel(offering, showInternalVersion);
			}
		}
		return diskLabel;
	}

	
	/**
	 * Shared by doDelete and dispose. The reference is restored only when both fields were set by
	 * a classic-path open, and the reader is disposed if one exists.
	 */
	private void disposeContained() {
		if (metaDataRepoForDisposeOnly != null && previousMetaDataReference != null) {
			metaDataRepoForDisposeOnly.setRepositoryReference(previousMetaDataReference);
		}
		if (vsr != null) {
			vsr.dispose();
		}
	}

	/**
	 * Releases the reader and the reference without calling the base dispose.
	 */
	@Override
	public void doDelete() {
		disposeContained();
	}
	
	@Override
	public void dispose() {
		disposeContained();
		super.dispose();
	}

	@Override
	public void refresh() {
		// Requires an opened repository, because vsr is used directly.
		vsr.refresh();
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Adapters from the artifact repository take precedence. The base class is asked only when
		// that returns null.
		Object o = artifactRepo.getAdapter(adapter);
		if (o != null)
			return o;
		return super.getAdapter(adapter);
	}


	@Override
	public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
		return artifactRepo.getArtifactTocCapabilities();
	}

	@Override
	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return artifactRepo.hasArtifactToc(session, monitor);
	}

	@Override
	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return artifactRepo.readArtifactToc(session, monitor);
	}

	@Override
	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath tocCache, IProgressMonitor monitor) throws CoreException {
		return artifactRepo.readCachedArtifactToc(session, tocCache, monitor);
	}
	
	@Override
	public IStatus canCreateRepository() {
		// Always refused. New volume repositories cannot be created through this type, only
		// existing disk sets added.
		return RepositoryStatus.createErrorStatus(6014, Messages.ERROR_CANT_CREATE_REPOSITORY_OF_TYPE, getType(), getLocationStr()); 
	}
	
	@Override
	protected IStatus doImportP2Repository(File p2RepositoryFile, IProgressMonitor progressMonitor) {
		// P2 import, export and deletion, and all NLS file operations below, are unsupported on
		// this read-only type and always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus deleteP2Repository(IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus exportP2Repository(File destinationFile, IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsP2Repository(IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus addNLSFile(String fileName, InputStream source) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus deleteNLSFile(String fileName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getNLSFileList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream openNLSFileStream(String fileName) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public RepositorySiteProperties getSiteProperties(){
	    // Any exception, including one raised because the repository is not yet opened, falls back
	    // to the base class site properties.
	    try {
			return getMetaRepo(new NullProgressMonitor()).getSiteProperties();
		} catch (Exception ex) {
			return super.getSiteProperties();
		}
	}
	
	/**
	 * Supplies disk set data when disk 1 itself is not mounted. It is stored under
	 * PROP_EXTERNAL_DISK1_INFO. updateRepositoryInfo wraps it in
	 * VolumeSetReaderHelperViaMasterDisk, and canAddExistingRepository takes only its disk set id.
	 */
	public interface IExtDisk1Info {
		
		public void refresh();

		public String getDiskSetId();

		public VolumeAtocUtil getVolumeAtocUtil(IArtifactSession session, IProgressMonitor monitor) throws CoreException, IOException;

		public void createMasterDiskSetMetadataRepoInVolumeRepo(IRepository repo, IProgressMonitor monitor) throws CoreException, IOException;
		
		public IRepository getInnerMetaRepo();

		public IRepository getMasterDiskSetArtifactRepo(IProgressMonitor monitor) throws CoreException, IOException;

		public DiskMounter findDisk(int diskNo);
		
		public IDiskMounterFactory getDiskMounterFactory(String mounterType);

		public DiskTagFile.DiskTagProperties getDiskTagProperties();

		public boolean canFindAvailableDisks(DiskMounter mounter);
	}
}
