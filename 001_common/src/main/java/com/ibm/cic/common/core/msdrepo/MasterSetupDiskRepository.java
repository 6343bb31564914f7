/*
 * A read-only repository that opens a master setup disk location through a reader and answers
 * metadata queries by forwarding them to the reader's meta repository group. Content that comes
 * from the master repository is then pointed at this repository instead. updateRepositoryInfo must
 * run before any query: it creates a temp cache folder, the reader and an anonymous artifact
 * repository, and then opens every disk set's meta and artifact repository. Artifact TOC calls and
 * adapter lookups are forwarded to that artifact repository. The forceCanCreate property turns off
 * the opening steps so the repository can be created, and dispose and doDelete release the reader
 * and the cache folder.
 */
package com.ibm.cic.common.core.msdrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.DiskSet;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.msdrepo.MasterSetupDiskArtifactRepository;
import com.ibm.cic.common.core.internal.msdrepo.MasterSetupDiskLayoutPolicy;
import com.ibm.cic.common.core.internal.msdrepo.MasterSetupDiskReader;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.internal.repository.RepositoryPool;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.Walker;
import com.ibm.cic.common.core.repository.AbstractBaseRepository;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IContentRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.IRepositoryPool;
import com.ibm.cic.common.core.repository.LayoutPolicy;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryFileBasedSiteProperties;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryStatus;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * This is a repository type that delegates on demand to a series of disk sets.
 */
public class MasterSetupDiskRepository extends AbstractBaseRepository {

	public static final String REPOSITORY_TYPE = "MasterSetupDisk"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$
	/**
	 * When this repository info property is Boolean true, getStatus skips the site check,
	 * updateRepositoryInfo opens nothing, and canCreateRepository returns OK.
	 */
	public static final String PROP_FORCE_CAN_CREATE = "forceCanCreate"; //$NON-NLS-1$
	/**
	 * Set on the repository info only for the length of canAddExistingRepository's trial open. Any
	 * call made while it is true skips the trial, which keeps the check from nesting.
	 */
	private static final String PROP_IN_CHECK_CAN_CREATE = "inCheckCanCreate"; //$NON-NLS-1$
	public static final IVolumeAccessByDisk.IDiskSet PSEUDO_MASTER_DISK_SET = new DiskSet("PseudoMasterSetupDiskSetId", null, 1); //$NON-NLS-1$
	public static final Logger log = Logger.getLogger(MasterSetupDiskRepository.class, ComIbmCicCommonCorePlugin.getDefault());

	/**
	 * Shared by the site properties built in the constructor and by doCreateRepository.
	 */
	private final LayoutPolicy layoutPolicy = new MasterSetupDiskLayoutPolicy(this);
	/**
	 * Stays null until updateRepositoryInfo runs, so getMetaRepoGroup, retargetContent and refresh
	 * all depend on that call having happened first.
	 */
	private MasterSetupDiskReader msr = null;

	/**
	 * A fresh unique temp directory is made for each open and handed to the reader.
	 * disposeContained cleans it.
	 */
	private TempUtil.UniqueTempDir cdsetCacheFolder = null;

	/**
	 * Assigned in updateRepositoryInfo. getAdapter and the artifact TOC methods forward to it.
	 */
	private IReadArtifactRepo artifactRepo;

	public MasterSetupDiskRepository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
		setSiteProperties(new RepositoryFileBasedSiteProperties(layoutPolicy));
	}

	/**
	 * A forced repository returns the base status as it is, with no site existence check.
	 */
	public IStatus getStatus(boolean reEvaluate, IProgressMonitor progressMonitor) {
		Boolean forceCanCreate = (Boolean) (getRepositoryInfo().getProperty(PROP_FORCE_CAN_CREATE));
		if (forceCanCreate != null && forceCanCreate) {
			return super.getStatus(reEvaluate, progressMonitor);
		}
		if (reEvaluate) {
			// Drop all cached files from the location
			RepositoryGroup.getDefault().getFileCacheManager().resetPathTree(getLocation());
		}
		// Passes the current base status without re-evaluating it, stores the result of the site
		// existence check, and then reads it back.
		setStatus(getSiteProperties().exists(reEvaluate, super.getStatus(false, progressMonitor), getDownloader(), progressMonitor));
		return super.getStatus(false, progressMonitor); // Just in case the status changes, we want the new one
	}

	private static void log(IStatus status) {
		log.status(status);
	}

	private static void log(Exception e) {
		IStatus status = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), IStatus.ERROR, e.getMessage(), e);
		log(status);
	}

	/**
	 * Every getAll method and getContentRepository go through here. The reader resolves the group
	 * for this repository.
	 */
	private IRepository getMetaRepoGroup(IProgressMonitor monitor) throws IOException, CoreException {
		return msr.getMetaRepoGroup(this, monitor);
	}

	/**
	 * Changes the elements in place and returns the same list object, not a copy.
	 */
	private List retargetContents(final List contents) {
		for (Iterator iterator = contents.iterator(); iterator.hasNext();) {
			IContent content = (IContent) iterator.next();
			retargetContent(content);
		}
		return contents;
	}

	/**
	 * Points the content and everything it includes at this repository when it comes from the master repository.
	 */
	private IContent retargetContent(final IContent content) {
		if (content != null) {
			// Compares references by identity. Only content that the reader attributes to its
			// master repository is repointed; content from disk set repositories keeps its own
			// repository.
			if (content.getRepository().getRepositoryReference() == msr.getMasterRepo()) {
				Walker aWalker = new Walker() {
					public void doUnit(IContent element) throws Exception {
						// Set the element repo to this reference
						element.setRepository(MasterSetupDiskRepository.this.getRepositoryReference());
					}

					protected boolean canHaveUnresolvedIncludes() {
						return true;
					}
				};
				try {
					aWalker.walkIncludes(content);
				} catch (InvocationTargetException e) {
					// The error is only printed, and the content is returned as far as the walk
					// got.
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	/**
	 * Every getAll method follows the same pattern. IOException and CoreException are logged, and
	 * the shared immutable empty list is returned, so callers cannot tell a failure from an empty
	 * result.
	 */
	public List getAllFixes(final boolean includeUnavailable, final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllFixes(includeUnavailable, monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllAssemblies(final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllAssemblies(monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllSus(final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllSus(monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllSuFragments(final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllSuFragments(monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllIus(final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllIus(monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllOfferings(final boolean includeUnavailable, final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllOfferings(includeUnavailable, monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllUpdates(final boolean includeUnavailable, final IIdentity offeringId, final Version offeringVersion,
			final IProgressMonitor progressMonitor) {
		try {
			// The offering identity and version are passed through unchanged. Only the result list
			// is retargeted.
			return retargetContents(getMetaRepoGroup(progressMonitor).getAllUpdates(includeUnavailable, offeringId, offeringVersion,
					progressMonitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Linking update offerings would mean writing metadata, which this read-only repository does
	 * not do.
	 */
	public IStatus setUpdateOffering(IOffering updateOffering, IOffering baseOffering) {
		throw new UnsupportedOperationException();
	}

	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		throw new UnsupportedOperationException();
	}

	public List getAllShareableEntities(final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllShareableEntities(monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	public List getAllContentElements(final IProgressMonitor monitor) {
		try {
			return retargetContents(getMetaRepoGroup(monitor).getAllContentElements(monitor));
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * The meta group is asked first. If it has no content repository for the element, the master
	 * repository is asked next, and its answer gets the element's own repository reference. Null
	 * is returned both on failure and when neither has one.
	 */
	public IContentRepository getContentRepository(final IContent element) {
		try {
			IContentRepository cr = getMetaRepoGroup(new NullProgressMonitor()).getContentRepository(element);
			if (cr == null) {
				cr = msr.getMasterRepo().getContentRepository(element);
				if (cr != null) {
					cr.setRepositoryReference(element.getRepository());
					return cr;
				}
			}
			return cr;
		} catch (IOException e) {
			log(e);
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return null;
	}

	/**
	 * Holds both metadata and artifacts but stores neither, in line with setWritable(false) at
	 * open.
	 */
	public boolean containsMetadata() {
		return true;
	}

	public boolean containsArtifacts() {
		return true;
	}

	public boolean canStoreMetadata() {
		return false;
	}

	public boolean canStoreArtifacts() {
		return false;
	}

	/**
	 * Beyond the base check, this tries a real open of the same repository info inside a throwaway
	 * group, so a location whose disk sets cannot be opened is reported before it is added.
	 */
	public IStatus canAddExistingRepository(IProgressMonitor progressMonitor) {
		IStatus status = super.canAddExistingRepository(progressMonitor);
		if (status.isOK()) {
			if (!isTrueRepositoryInfoProperty(PROP_IN_CHECK_CAN_CREATE)) {
				/* Test that the disk meta and artifact repos exist */
				String name = "MasterSetupDiskRepository.canAddExistingRepository() at " + getRepositoryInfo().getLocationStr(); //$NON-NLS-1$
				// The private pool is named after the location and keeps the trial repositories
				// out of the default pool.
				IRepositoryPool privatePool = PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool(name);

				RepositoryGroup innerGroup = new RepositoryGroup(name, new RepositoryList(), privatePool);
				IRepositoryInfo repoInfo = getRepositoryInfo();
				// Set on the shared info object before the trial add. The finally block clears it
				// again to null, which isTrueRepositoryInfoProperty reads as false, even when the
				// add fails.
				repoInfo.setProperty(PROP_IN_CHECK_CAN_CREATE, Boolean.TRUE);
				try {
					innerGroup.addExistingRepository(repoInfo, false);
					innerGroup.removeAllRepositories();
					PrivateRepositoryPools.INSTANCE.releasePrivatePool(privatePool);
				} catch (CoreException e) {
					// The CoreException status from the trial open is returned as this method's
					// result.
					return e.getStatus();
				} catch (IOException e) {
					// An IOException during the trial becomes an error status with code 6001.
					return RepositoryStatus.createErrorStatus(Messages.MasterSetupDiskRepository_exceptionOpening, this, 6001, log, e);
				} finally {
					repoInfo.setProperty(PROP_IN_CHECK_CAN_CREATE, null);
				}
			}
		}
		return status;
	}

	public IStatus isRepInfoMatchingRepositoryObject(IRepositoryInfo repInfo) {
		IStatus status = super.isRepInfoMatchingRepositoryObject(repInfo);
		return status;
	}

	protected void updateRepositoryInfo(IRepositoryInfo repInfo) throws CoreException, IOException {
		// The base info is applied even when the repository is forced, so only the disk opening
		// below is skipped.
		super.updateRepositoryInfo(repInfo);
		Boolean forceCreate = (Boolean) (repInfo.getProperty(PROP_FORCE_CAN_CREATE));
		if (forceCreate != null && forceCreate) {
			return;
		}
		setWritable(false);
		ICicLocation location = repInfo.getLocation();

		// The cache folder is created on disk before the reader is given it.
		cdsetCacheFolder = TempUtil.getUniqueTempDir(null, "cicmsdcache"); //$NON-NLS-1$
		cdsetCacheFolder.create();
		msr = new MasterSetupDiskReader(location, cdsetCacheFolder);

		// The anonymous subclass returns the msr field each time it is asked, so it always sees
		// the reader held by this object at that moment.
		artifactRepo = new MasterSetupDiskArtifactRepository() {
			public MasterSetupDiskReader getMasterReader() {
				return msr;
			}

			public IRepository getRepository() {
				return MasterSetupDiskRepository.this;
			}
		};

		// Initialises the master repository that retargetContent compares against and
		// getContentRepository falls back to.
		msr.initMasterRepo(this, new NullProgressMonitor());
		List diskSets = msr.getDiskSets(null);
		for (Iterator iterator = diskSets.iterator(); iterator.hasNext();) {
			MasterSetupDiskReader.DiskSetInfo diskSetInfo = (MasterSetupDiskReader.DiskSetInfo) iterator.next();
			// Opens each disk set's meta and artifact repository eagerly, so a broken disk set
			// fails the whole open. On CoreException everything is disposed and the exception is
			// rethrown; an IOException propagates with no dispose.
			try {
				diskSetInfo.getDiskSetMetaRepository(null);
				diskSetInfo.getDiskSetArtifactRepository(null);
			} catch (CoreException e) {
				this.dispose();
				throw e;
			}
		}
	}

	/**
	 * Dispose objects that were created using the repinfo (AbstractRepository level).
	 */
	private void disposeContained() {
		// Both checks allow this to run before an open, or after an open that failed partway.
		if (msr != null) {
			msr.dispose();
		}
		if (cdsetCacheFolder != null) {
			cdsetCacheFolder.cleanEmptyDirsLogIOE();
		}
	}

	/**
	 * Deleting releases only the reader and cache folder. Unlike dispose, it neither resets the
	 * file cache nor calls the base dispose.
	 */
	public void doDelete() {
		disposeContained();
	}

	public void dispose() {
		disposeContained();
		// Drop all cached files from the location
		RepositoryPool.getDefault().getFileCacheManager().resetPathTreeWithNoTimout(getLocation());
		super.dispose();
	}

	public void refresh() {
		// The reader is refreshed before the base state, and msr must already be set.
		msr.refresh();
		super.refresh();
	}

	/**
	 * Lookup order: this class itself, then the artifact repository, then the base implementation.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == MasterSetupDiskRepository.class) {
			return this;
		}
		Object adapted = artifactRepo.getAdapter(adapter);
		if (adapted != null)
			return adapted;

		return super.getAdapter(adapter);
	}

	public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
		return artifactRepo.getArtifactTocCapabilities();
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return artifactRepo.hasArtifactToc(session, monitor);
	}

	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return artifactRepo.readArtifactToc(session, monitor);
	}

	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath tocCache, IProgressMonitor monitor) throws CoreException {
		return artifactRepo.readCachedArtifactToc(session, tocCache, monitor);
	}

	private boolean isTrueRepositoryInfoProperty(final String property) {
		Boolean value = (Boolean) (getRepositoryInfo().getProperty(property));
		if (value != null && value) {
			return true;
		}
		return false;
	}

	/**
	 * Creation is allowed only when forceCanCreate is true. Otherwise an error with code 6014
	 * names the type and the location.
	 */
	public IStatus canCreateRepository() {
		if (isTrueRepositoryInfoProperty(PROP_FORCE_CAN_CREATE)) {
			return Status.OK_STATUS;
		}
		return RepositoryStatus.createErrorStatus(6014, Messages.ERROR_CANT_CREATE_REPOSITORY_OF_TYPE,
				getType(), getLocationStr());
	}

	protected IStatus doCreateRepository() {
		// Creating writes only the layout policy's default site information. No disk sets are
		// involved.
		return layoutPolicy.setDefaultSiteInformation();
	}

	protected IStatus doImportP2Repository(File p2RepositoryFile, IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	public IStatus deleteP2Repository(IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	public IStatus exportP2Repository(File destinationFile, IProgressMonitor progressMonitor) {
		throw new UnsupportedOperationException();
	}

	public boolean containsP2Repository(IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	public IStatus addNLSFile(String fileName, InputStream source) {
		throw new UnsupportedOperationException();
	}

	public IStatus deleteNLSFile(String fileName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns an empty array, where the other NLS operations throw.
	 */
	public String[] getNLSFileList() {
		return CicConstants.EMPTY_STR_ARRAY;
	}

	public InputStream openNLSFileStream(String fileName) {
		throw new UnsupportedOperationException();
	}
}
