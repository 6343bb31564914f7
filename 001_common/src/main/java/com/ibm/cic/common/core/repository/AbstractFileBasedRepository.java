/*
 * Base class of repositories stored as files, where each content element sits in its own file
 * under a directory the layout policy names for its kind. getElements lists those files through
 * the subclass's getFileNames and opens each as a content repository through openSubRepository. It
 * then rewrites the element's location relative to this repository and files it in a per-kind list
 * cached in m_elements. Published events, property events from repositories and refresh all clear
 * that cache, so the next read lists the files again. Language files and an imported P2 repository
 * are read, written and deleted at paths from the layout policy, and an event follows each
 * successful change.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryUpdateOfferingHandler;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventFileAdded;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventFileRemoved;
import com.ibm.cic.common.core.repository.listeners.RepositoryEventProperty;
import com.ibm.cic.common.core.repository.nls.NLSUtils;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Base class of the repositories kept in files (directory and zip repositories, and the content
 * repositories of one element). The layout policy names the directory of each kind of content;
 * each file there is a content repository holding one element. Reading lists those files,
 * opens each through {@link #findSubRepository(IContent, String, ICicLocation)} and keeps the
 * elements until the repository changes or is refreshed. Language files and an imported P2
 * repository sit where the layout policy says.
 */
public abstract class AbstractFileBasedRepository extends AbstractWriteRepository {

	/**
	 * Chooses the files of a directory that hold content.
	 */
	public interface Filter {
		/**
		 * Receives a bare file name, not a path.
		 */
		public boolean acceptableFileName(String fileName);
	}

	private static final Logger log = Logger.getLogger(AbstractFileBasedRepository.class);

	/**
	 * The order matters twice. Content directories are listed in this order, and an element is
	 * filed under the first kind here it is an instance of. So a kind later in the array receives
	 * only elements that no earlier kind matched.
	 */
	private static final Class[] CONTENT_KINDS = new Class[] {IOffering.class, IFix.class, IAssembly.class, IShareableUnit.class,
			ISuFragment.class, IInstallableUnit.class};

	/**
	 * Set by subclasses through setLayoutPolicy. Every path-based method reads it through getLP,
	 * so it must be set before elements, NLS files or the P2 repository are used.
	 */
	private LayoutPolicy m_layoutPolicy;

	/**
	 * May be any object; getAdapter and hasArtifactToc use it only when it has the type they need.
	 */
	private Object m_artifactRepository;

	private final RepositoryUpdateOfferingHandler m_updatesHandler = new RepositoryUpdateOfferingHandler(this);

	/** The elements read, by kind; null until read */
	private Map<Class, List<IContent>> m_elements = null;

	public AbstractFileBasedRepository(String repType, String repVersion) {
		super(repType, repVersion);
	}

	public LayoutPolicy getLP() {
		return m_layoutPolicy;
	}

	protected void setLayoutPolicy(LayoutPolicy layoutPolicy) {
		m_layoutPolicy = layoutPolicy;
	}

	/**
	 * Sets the artifact repository that keeps the artifacts of this repository.
	 */
	protected void setArtifactRepository(Object artifactRepository) {
		m_artifactRepository = artifactRepository;
	}

	public Object getArtifactRepository() {
		return m_artifactRepository;
	}

	public RepositoryUpdateOfferingHandler getUpdatesHandler() {
		return m_updatesHandler;
	}

	/**
	 * The artifact repository answers the adapters it knows.
	 */
	public Object getAdapter(Class adapter) {
		// An artifact repository that already has the requested type is returned itself, before
		// any adapter look-up.
		if (m_artifactRepository != null && adapter.isInstance(m_artifactRepository)) {
			return m_artifactRepository;
		}
		if (m_artifactRepository instanceof IAdaptable) {
			Object o = ((IAdaptable) m_artifactRepository).getAdapter(adapter);
			if (o != null) {
				return o;
			}
		}
		// The superclass is asked only when the artifact repository yields no adapter.
		return super.getAdapter(adapter);
	}

	/**
	 * The artifact repository keeps the artifact table of contents that operations on the
	 * artifacts update.
	 */
	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		// Without an artifact repository that can read a table of contents, the answer is false.
		return m_artifactRepository instanceof IReadArtifactRepo
				&& ((IReadArtifactRepo) m_artifactRepository).hasArtifactToc(session, monitor);
	}

	/**
	 * With file based site properties, the status is OK while they exist and carry a layout policy
	 * this repository reads, and they report no error status (a closed site).
	 */
	public IStatus getStatus(boolean reEvaluate, IProgressMonitor progressMonitor) {
		if (getRepositoryInfo() != null && getSiteProperties() instanceof RepositoryFileBasedSiteProperties) {
			// reEvaluate is passed on to the site properties' existence check, which is given the
			// stored status without re-evaluating it.
			IStatus status = getSiteProperties().exists(reEvaluate, super.getStatus(false, progressMonitor), getDownloader(), progressMonitor);
			IStatus reported = getRepositoryInfo().getRepositoryReportedStatus();
			// When the site exists but the repository info reports an ERROR, the reported status
			// is stored; otherwise the existence check's status is stored. The return below reads
			// it back through the superclass with reEvaluate false.
			setStatus(status.isOK() && reported != null && reported.matches(IStatus.ERROR) ? reported : status);
		}
		return super.getStatus(false, progressMonitor);
	}

	/**
	 * Writes the layout policy and its version into the site properties.
	 */
	protected IStatus doCreateRepository() {
		if (getSiteProperties() instanceof RepositoryFileBasedSiteProperties) {
			// Only site properties kept in a file record the layout policy id and version.
			// Otherwise nothing is written, and the result is still OK.
			getSiteProperties().setProperty(RepositorySiteProperties.KEY_ID, getLP().getId());
			getSiteProperties().setProperty(RepositorySiteProperties.KEY_VERSION, getLP().getVersion());
		}
		return Status.OK_STATUS;
	}

	/**
	 * @return the names of the files of the directory (relative to the repository) that the filter
	 *         accepts
	 */
	protected abstract String[] getFileNames(ICicLocation relativeDirLocation, Filter filter);

	/**
	 * @return the content directories of the layout policy, each with the names of its files the
	 *         filter accepts; directories without such files are left out
	 */
	Map/* <ICicLocation,String[]> */getRelativeSearchLocationsAndFileNames(Filter filter) {
		// The LinkedHashMap keeps directories in CONTENT_KINDS order, and that becomes the order
		// in which elements are read.
		Map return_value = new LinkedHashMap();
		for (Class kind : CONTENT_KINDS) {
			ICicLocation dir = getLP().getRelativeTopDirPath(kind);
			// Several kinds can share one top directory. Once such a directory has been put in the
			// map, it is not listed again.
			if (!return_value.containsKey(dir)) {
				String[] names = getFileNames(dir, filter);
				// A directory with no accepted files is left out, so callers never receive an
				// empty name array.
				if (names.length > 0) {
					return_value.put(dir, names);
				}
			}
		}
		return return_value;
	}

	/**
	 * The files that may hold content: the files with the extension of a kind of content, and
	 * archives.
	 */
	private static final Filter CONTENT_FILTER = new Filter() {
		public boolean acceptableFileName(String fileName) {
			// A file is accepted when it has one of the default content extensions or is a jar or
			// zip archive.
			return CicConstants.fileMatchesDEFAULT_EXTENSIONS(fileName) || fileName.endsWith(CicConstants.getJarFileDotExt())
					|| fileName.endsWith(CicConstants.getZipFileDotExt());
		}
	};

	/**
	 * Opens the content repository of a file: an archive is a ContentJar2 repository, another file a
	 * ContentElementRepository.
	 * @param content the content to store, or null to open an existing file only
	 */
	protected IContentRepository createSubRepository(IContent content, String fileName, ICicLocation relativeLocation) {
		// With create true, a file that cannot be opened is created when content is given.
		return openSubRepository(content, fileName, relativeLocation, true);
	}

	/**
	 * Opens the content repository of an existing file.
	 */
	protected IContentRepository findSubRepository(IContent content, String fileName, ICicLocation relativeLocation) {
		return openSubRepository(content, fileName, relativeLocation, false);
	}

	private IContentRepository openSubRepository(IContent content, String fileName, ICicLocation relativeLocation, boolean create) {
		// The sub repository's directory is this repository's location with the relative directory
		// appended.
		ICicLocation dir = getLocation().append(relativeLocation);
		IRepositoryInfo info;
		AbstractBaseRepository rep;
		try {
			// An archive is addressed as the file itself, while any other file is addressed by its
			// directory, with the file name as the repository name. Example: for a.jar in d the
			// location is L/d/a.jar; for another file f in d it is L/d.
			if (fileName.endsWith(CicConstants.getJarFileDotExt()) || fileName.endsWith(CicConstants.getZipFileDotExt())) {
				info = RepositoryGroup.getDefault().createRepositoryInfo(fileName, ContentJar2Repository.REPOSITORY_TYPE,
						ContentJar2Repository.REPOSITORY_VERSION, dir.append(fileName), null);
				// The content, which may be null, reaches the new repository through this
				// property.
				info.setProperty(AbstractContentElementRepository.REPOSITORY_ELEMENT, content);
				rep = ContentJar2Repository.createRepositoryObject(info);
			} else {
				info = RepositoryGroup.getDefault().createRepositoryInfo(fileName, ContentElementRepository.REPOSITORY_TYPE,
						ContentElementRepository.REPOSITORY_VERSION, dir, null);
				info.setProperty(AbstractContentElementRepository.REPOSITORY_ELEMENT, content);
				rep = ContentElementRepository.createRepositoryObject(info);
			}
			// When no repository object can be built, the file is skipped rather than failing the
			// listing.
			if (rep == null) {
				return null;
			}
			rep.setRepositoryReference(getRepositoryReference());
			// Opening an existing repository is tried first. Creation follows only when that
			// fails, create is true and there is content to store, so findSubRepository never
			// creates files.
			IStatus status = rep.addExistingRepository();
			if (!status.isOK() && create && content != null) {
				status = rep.createRepository();
			}
			if (status.isOK()) {
				// This repository is registered as a listener of the opened sub repository, so its
				// property events can reach repositoryPropertyEventOccurred, which clears the
				// element cache.
				rep.registerListener(this);
				return (IContentRepository) rep;
			}
		} catch (Exception e) {
			// Any exception while opening is logged at debug level only and ends in a null result.
			log.debug(e);
		}
		return null;
	}

	/**
	 * Makes the element read from a content repository an element of this repository: its location
	 * becomes its file relative to this repository, and its repository this repository's reference.
	 */
	protected IContent customizeNewIContentObject(IContentRepository subRepository, IContent content, ICicLocation relativeLocation) {
		if (content != null) {
			// The location becomes the element's file path relative to this repository, the form
			// that getContentRepository later splits.
			content.setLocation(relativeLocation);
			content.setRepository(null);
			initializeExtModel(content, relativeLocation);
		}
		return content;
	}

	/**
	 * The content repository of an element of this repository, found by its location.
	 */
	public IContentRepository getContentRepository(IContent element) {
		if (element == null || element.getLocation() == null) {
			return null;
		}
		ICicLocation location = element.getLocation();
		// The location is split into its last segment, the file name, and the directory before it.
		// The element is passed as content, but findSubRepository never creates a file.
		return findSubRepository(element, location.getName(), location.removeLastSegment());
	}

	/**
	 * Synchronized with resetElements, so a reset cannot interleave with a read that is building
	 * the cache.
	 */
	private synchronized Map<Class, List<IContent>> getElements() {
		if (m_elements == null) {
			Map<Class, List<IContent>> elements = new LinkedHashMap<Class, List<IContent>>();
			for (Class kind : CONTENT_KINDS) {
				// Every kind gets a list even when nothing is read, so get(kind) here and in
				// getElements(Class) never returns null.
				elements.put(kind, new ArrayList<IContent>());
			}
			// A repository that is closed, or whose stored status is not OK, caches empty lists;
			// they stay until the next reset.
			if (isOpen() && getStatus(false, null).isOK()) {
				Map locations = getRelativeSearchLocationsAndFileNames(CONTENT_FILTER);
				for (Iterator it = locations.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					ICicLocation dir = (ICicLocation) entry.getKey();
					String[] names = (String[]) entry.getValue();
					for (String name : names) {
						// Null content means existing files are only opened, never created.
						IContentRepository sub = findSubRepository(null, name, dir);
						IContent element = sub == null ? null : sub.getElement();
						// Files that cannot be opened, or that hold no element, are skipped
						// silently.
						if (element == null) {
							continue;
						}
						element = customizeNewIContentObject(sub, element, dir.append(name));
						for (Class kind : CONTENT_KINDS) {
							if (kind.isInstance(element)) {
								elements.get(kind).add(element);
								break;
							}
						}
					}
				}
			}
			// The cache is assigned only once it is fully built.
			m_elements = elements;
		}
		return m_elements;
	}

	private List getElements(Class kind) {
		// A copy, so callers can change the list without touching the cache.
		return new ArrayList(getElements().get(kind));
	}

	/**
	 * Forgets the elements read, so that they are read again.
	 */
	protected synchronized void resetElements() {
		m_elements = null;
	}

	protected void publishEvent(RepositoryEventProperty event) {
		// The cache is cleared before the event is passed on, so anything that reads elements
		// while handling it reads the files again.
		resetElements();
		super.publishEvent(event);
	}

	/**
	 * An event of a content repository of this one changes what this one holds.
	 */
	public void repositoryPropertyEventOccurred(RepositoryEventProperty event) {
		resetElements();
		super.repositoryPropertyEventOccurred(event);
	}

	public void refresh() {
		resetElements();
		super.refresh();
	}

	public List getAllOfferings(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		List return_value = new ArrayList();
		for (Iterator it = getElements(IOffering.class).iterator(); it.hasNext();) {
			IContent offering = (IContent) it.next();
			// Update offerings are excluded here; getAllUpdates returns them.
			if (!UpdateOfferingUtils.isUpdate(offering) && (includeUnavailable || !UnavailableUtils.isUnavailable(offering))) {
				return_value.add(offering);
			}
		}
		return return_value;
	}

	/**
	 * @param offeringId the offering id the updates and their base offering have, or null for all
	 * @param offeringVersion the version the updates are newer than and their base version no
	 *            newer than, or null for all (as in MemoryRepository)
	 */
	public List getAllUpdates(boolean includeUnavailable, IIdentity offeringId, Version offeringVersion, IProgressMonitor progressMonitor) {
		List return_value = new ArrayList();
		for (Iterator it = getElements(IOffering.class).iterator(); it.hasNext();) {
			IOffering update = (IOffering) it.next();
			Version baseVersion = UpdateOfferingUtils.getBaseOfferingVersion(update);
			// && binds tighter than ||, so when offeringId is given, both the update's identity
			// and its base offering id must equal it. Example: with offeringVersion 1.0.0, an
			// update of version 1.1.0 with base 1.0.0 passes, because 1.0.0 < 1.1.0 and 1.0.0 <=
			// 1.0.0. With base 1.0.1, or with no base version, it is left out.
			if (UpdateOfferingUtils.isUpdate(update) && (includeUnavailable || !UnavailableUtils.isUnavailable(update))
					&& (offeringId == null || offeringId.equals(update.getIdentity()) && offeringId.equals(UpdateOfferingUtils.getBaseOfferingId(update)))
					&& (offeringVersion == null || baseVersion != null && offeringVersion.compareTo(update.getVersion()) < 0 && baseVersion.compareTo(offeringVersion) <= 0)) {
				return_value.add(update);
			}
		}
		return return_value;
	}

	public IStatus unsetUpdateOffering(IOffering updateOffering) {
		return m_updatesHandler.unsetUpdateOffering(updateOffering);
	}

	public List getAllFixes(boolean includeUnavailable, IProgressMonitor progressMonitor) {
		List return_value = new ArrayList();
		for (Iterator it = getElements(IFix.class).iterator(); it.hasNext();) {
			IContent fix = (IContent) it.next();
			if (includeUnavailable || !UnavailableUtils.isUnavailable(fix)) {
				return_value.add(fix);
			}
		}
		return return_value;
	}

	public List getAllAssemblies(IProgressMonitor progressMonitor) {
		return getElements(IAssembly.class);
	}

	public List getAllSus(IProgressMonitor progressMonitor) {
		return getElements(IShareableUnit.class);
	}

	public List getAllSuFragments(IProgressMonitor progressMonitor) {
		return getElements(ISuFragment.class);
	}

	public List getAllIus(IProgressMonitor progressMonitor) {
		return getElements(IInstallableUnit.class);
	}

	// NLS files

	/**
	 * @return the language files of the NLS directory of a local repository
	 */
	public String[] getNLSFileList() {
		// The absolute NLS path is listed as a local file, so only a repository on disk yields
		// files here.
		File dir = getLP().getFQTopNLSPath().toFile();
		String[] names = dir.list();
		// File.list gives null when the directory is missing or is not a directory; that reads as
		// no language files.
		if (names == null) {
			return new String[0];
		}
		List<String> return_value = new ArrayList<String>();
		for (String name : names) {
			if (name.endsWith(".properties")) { //$NON-NLS-1$
				return_value.add(name);
			}
		}
		// Sorting fixes the order in which look-ups try the files.
		Collections.sort(return_value);
		return return_value.toArray(new String[return_value.size()]);
	}

	public InputStream openNLSFileStream(String filePath) throws IOException {
		return getInputStream(getLP().getRelativeTopNLSDirPath().append(filePath).toString());
	}

	public IStatus addNLSFile(String filePathRelativeToNLS, InputStream inputStream) throws IOException {
		// Writability is checked before the subclass hook runs, and the event is published only
		// after a successful write.
		if (!isWritable()) {
			return RepositoryStatus.ST_ERROR_REPOSITORY_IS_NOT_WRITABLE;
		}
		IStatus return_value = doAddNLSFile(filePathRelativeToNLS, inputStream);
		if (return_value.isOK()) {
			publishEvent(new RepositoryEventFileAdded(this, filePathRelativeToNLS));
		}
		return return_value;
	}

	/**
	 * Writes the language file into the NLS directory.
	 */
	protected IStatus doAddNLSFile(String fileName, InputStream source) throws IOException {
		File file = getLP().getFQTopNLSPath().append(fileName).toFile();
		// Missing parent directories are created before the file is opened.
		FileUtil.ensureDestinationDirectory(file);
		FileUtil.transferStreams(source, false, new FileOutputStream(file), true);
		return Status.OK_STATUS;
	}

	public IStatus deleteNLSFile(String filePathRelativeToNLS) throws IOException {
		IStatus return_value = doDeleteNLSFile(filePathRelativeToNLS);
		if (return_value.isOK()) {
			// The event names the removed file with the NLS directory in front of its path.
			publishEvent(new RepositoryEventFileRemoved(this, getLP().getRelativeTopNLSDirPath().append(filePathRelativeToNLS)));
		}
		return return_value;
	}

	protected IStatus doDeleteNLSFile(String fileName) {
		if (!isWritable()) {
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteNLFileReadOnly, fileName, this, 6081, log);
		}
		File file = getLP().getFQTopNLSPath().append(fileName).toFile();
		// A file that is already gone counts as deleted.
		if (file.exists() && !FileUtil.delete(file)) {
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteNLFile, fileName, this, 6080, log);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Translates the name and description of the content from the language files of this
	 * repository ("&lt;base&gt;_&lt;lang&gt;.properties"; a file without '_' is the default language),
	 * trying the languages of the default locale from the most specific one.
	 */
	public void performNLSupdate(IContent content) {
		Information information = content == null ? null : content.getInformation();
		if (information == null) {
			return;
		}
		String name = resolveNL(information.getNameKey());
		if (name != null) {
			information.setName(name);
		}
		String description = resolveNL(information.getDescriptionKey());
		if (description != null) {
			information.setDescription(description);
		}
	}

	private String resolveNL(String value) {
		if (!NLSUtils.isNLKey(value)) {
			return null;
		}
		String[] files = getNLSFileList();
		// Languages are tried in the order calculateBundleNames returns them, and for each
		// language every file is tried in sorted order. The first file of that language that holds
		// the key wins.
		for (String lang : NLSUtils.calculateBundleNames("default")) { //$NON-NLS-1$
			for (String file : files) {
				int underscore = file.indexOf('_');
				// The language is what lies between the first '_' and the last '.':
				// "info_fr_CA.properties" gives "fr_CA", and "info.properties" gives "default".
				// The base name before the '_' is not compared.
				String fileLang = underscore == -1 ? "default" : file.substring(underscore + 1, file.lastIndexOf('.')); //$NON-NLS-1$
				if (!fileLang.equals(lang)) {
					continue;
				}
				Properties properties = new Properties();
				try {
					InputStream in = openNLSFileStream(file);
					// A null stream means the file cannot be opened this way, and it is skipped.
					if (in == null) {
						continue;
					}
					try {
						properties.load(in);
					} finally {
						FileUtil.close(in);
					}
				} catch (IOException e) {
					// A file that cannot be read is logged and skipped, and the search goes on.
					log.debug(e);
					continue;
				}
				// The first character of the key is dropped before the look-up; isNLKey accepted
				// the key above.
				String translated = properties.getProperty(value.substring(1));
				if (translated != null) {
					return translated;
				}
			}
		}
		return null;
	}

	// P2 repository

	public boolean containsP2Repository(IProgressMonitor monitor) {
		// True when the P2 file exists at the layout policy's absolute path.
		return getLP().getFQTopP2Path().toFile().exists();
	}

	public IStatus deleteP2Repository(IProgressMonitor monitor) {
		IStatus return_value = doDeleteP2Repository(monitor);
		if (return_value.isOK()) {
			// An event follows only a successful delete; a missing P2 file also counts as success.
			publishEvent(new RepositoryEventFileRemoved(this, getLP().getRelativeP2FilePath()));
		}
		return return_value;
	}

	protected IStatus doDeleteP2Repository(IProgressMonitor monitor) {
		if (!isWritable()) {
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteP2RepositoryReadOnly, this, 6074, log);
		}
		File file = getLP().getFQTopP2Path().toFile();
		if (file.exists() && !FileUtil.delete(file)) {
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantDeleteP2Repository, this, 6073, log);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copies the imported P2 repository to the target file.
	 */
	public IStatus exportP2Repository(File target, IProgressMonitor monitor) {
		File source = getLP().getFQTopP2Path().toFile();
		if (!source.exists()) {
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantExportP2RepositoryNoRepository, this, 6075, log);
		}
		try {
			FileUtil.ensureDestinationDirectory(target);
			// The target's directories are made first. An I/O failure returns error 6076 naming
			// this repository's location and the target path.
			FileUtil.copyFile(source, target, monitor);
		} catch (IOException e) {
			return Statuses.ERROR.get(6076, e, Messages.Repo_CantExportP2RepositoryBadDestination, new Object[] {getLocationStr(), target.getPath()});
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copies the imported P2 repository out of the archive to the target file.
	 */
	protected IStatus exportZippedP2Repository(IZipFileHandler handler, File target) {
		// The archive is checked for the P2 entry first, so a missing entry gives the same error
		// 6075 as the file case.
		if (!handler.containsFile(getLP().getRelativeP2FilePath().toString())) {
			return RepositoryStatus.createErrorStatus(Messages.Repo_CantExportP2RepositoryNoRepository, this, 6075, log);
		}
		return handler.export(getLP().getRelativeP2FilePath().toString(), target);
	}
}
