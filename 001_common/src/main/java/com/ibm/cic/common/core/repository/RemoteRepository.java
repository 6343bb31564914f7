/*
 * Opens a remote directory repository without listing the remote folder. Each content directory's
 * table of contents names its files. Each accepted file is downloaded into the shared file cache
 * and opened locally as a jar or element repository that carries this repository's reference.
 * Writes are refused: the repository reports itself not writable, P2 import fails, creation at its
 * location fails, and creating a sub repository only looks up an existing one.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.internal.repository.RepositoryPool;
import com.ibm.cic.common.core.internal.repository.TableOfContents;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A directory repository read through URLs (http, or a folder read as a URL), read-only. The
 * files of a content directory are those its table of contents lists; each is fetched through the
 * file cache and opened as a content repository.
 */
public class RemoteRepository extends AbstractFileBasedRepository {

	public static final String REPOSITORY_TYPE = "Remote"; //$NON-NLS-1$
	public static final String REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	private static final Logger log = Logger.getLogger(RemoteRepository.class);

	public RemoteRepository() {
		this(REPOSITORY_TYPE, REPOSITORY_VERSION);
		// Only the public constructor installs URL-based artifact access tied to this instance;
		// subclasses that use the protected constructor set their own.
		setArtifactRepository(new RemoteArtifactRepository() {
			public IRepository getRepository() {
				return RemoteRepository.this;
			}
		});
	}

	/**
	 * For a type read the same way whose artifacts are found another way.
	 */
	protected RemoteRepository(String repType, String repVersion) {
		super(repType, repVersion);
		setLayoutPolicy(new LayoutPolicyDefaultLayout(this));
		setSiteProperties(new RepositoryFileBasedSiteProperties(getLP()));
	}

	public boolean isWritable() {
		return false;
	}

	/**
	 * @return the names of the directory's table of contents that the filter accepts
	 */
	protected String[] getFileNames(ICicLocation relativeDirLocation, Filter filter) {
		List<String> return_value = new ArrayList<String>();
		try {
			// The table of contents is fetched from the directory's URL under the repository
			// location. If it is missing or unreadable, the IOException is only logged at debug
			// level and an empty array is returned, so the directory looks empty instead of
			// failing.
			TableOfContents.Toc toc = TableOfContents.getToc(null, getLocation().append(relativeDirLocation).toURL(),
					ContentInfo.EMPTY_CONTENT_INFO, null);
			for (Iterator<TableOfContents.TocEntry> it = toc.iterator(); it.hasNext();) {
				String name = it.next().getFileName();
				if (filter.acceptableFileName(name)) {
					return_value.add(name);
				}
			}
		} catch (IOException e) {
			log.debug(e);
		}
		return return_value.toArray(new String[return_value.size()]);
	}

	/**
	 * The file is fetched into the file cache and opened there.
	 */
	protected IContentRepository findSubRepository(IContent content, String fileName, ICicLocation relativeLocation) {
		// Always fetches through the default pool's file cache, whichever pool holds this
		// repository; a null file from the cache makes this method return null.
		File file = RepositoryPool.getDefault().getFileCacheManager().getFile(
				new FileContentInfo(getLocation().append(relativeLocation).append(fileName)), false, true, getDownloader(), null);
		if (file == null) {
			return null;
		}
		IRepositoryInfo info;
		AbstractBaseRepository rep;
		// A jar or zip file opens as a ContentJar2Repository located at the cached file itself.
		// Any other file opens as a ContentElementRepository located at the cached file's parent
		// folder and named after it.
		if (fileName.endsWith(CicConstants.getJarFileDotExt()) || fileName.endsWith(CicConstants.getZipFileDotExt())) {
			info = RepositoryGroup.getDefault().createRepositoryInfo(fileName, ContentJar2Repository.REPOSITORY_TYPE,
					ContentJar2Repository.REPOSITORY_VERSION, new CicFileLocation(file.getPath()), null);
			rep = ContentJar2Repository.createRepositoryObject(info);
		} else {
			info = RepositoryGroup.getDefault().createRepositoryInfo(file.getName(), ContentElementRepository.REPOSITORY_TYPE,
					ContentElementRepository.REPOSITORY_VERSION, new CicFileLocation(file.getParent()), null);
			rep = ContentElementRepository.createRepositoryObject(info);
		}
		if (rep == null) {
			return null;
		}
		// The reference is set before addExistingRepository, so the sub repository is added
		// already carrying this repository's reference.
		rep.setRepositoryReference(getRepositoryReference());
		try {
			// Any failure, whether a non-OK status or an exception, returns null, and the
			// exception is logged only at debug level.
			if (rep.addExistingRepository().isOK()) {
				return (IContentRepository) rep;
			}
		} catch (Exception e) {
			log.debug(e);
		}
		return null;
	}

	protected IContentRepository createSubRepository(IContent content, String fileName, ICicLocation relativeLocation) {
		// Nothing can be created at a remote location, so creating a sub repository means finding
		// the file that already exists.
		return findSubRepository(content, fileName, relativeLocation);
	}

	public String[] getNLSFileList() {
		return getFileNames(getLP().getRelativeTopNLSDirPath(), new Filter() {
			public boolean acceptableFileName(String fileName) {
				// Only the .properties files listed in the nls table of contents count as language
				// files.
				return fileName.endsWith(".properties"); //$NON-NLS-1$
			}
		});
	}

	public boolean containsP2Repository(IProgressMonitor monitor) {
		// Always false here, whatever exists at the P2 path.
		return false;
	}

	protected IStatus doImportP2Repository(File sourceP2RepositoryFile, IProgressMonitor monitor) {
		return RepositoryStatus.ST_ERROR_REPOSITORY_IS_NOT_WRITABLE;
	}

	public IStatus canCreateRepository() {
		return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_AT_REMOTE_LOC, this, getLocationStr());
	}
}
