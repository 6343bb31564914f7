/*
 * Implements a writable artifact repository whose artifacts are files at paths that subclasses
 * supply through getRepositoryPath. Reads go to an inner read repository wired to those same path
 * methods, so reads and writes resolve identical locations. Adding an artifact downloads it to its
 * target path, computes its content info and hands back a FileArtifactLocator. The artifact table
 * of contents (aTOC) is created, updated and removed through ArtifactTableOfContents, and each
 * save calls onSave, which records the saved aTOC as an entry in the repository's digest table of
 * contents. Subclasses are expected to call doCreateArtifactRepository and
 * doDeleteArtifactRepository from their create and delete methods.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactSession;
import com.ibm.cic.common.core.internal.artifactrepo.FileArtifactLocator;
import com.ibm.cic.common.core.internal.repository.DigestTableOfContents;
import com.ibm.cic.common.core.internal.repository.TableOfContents;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.PathUtil;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractPathWriteArtifactRepository extends
		AbstractWriteArtifactRepo implements IArtifactTocUpdate {

	/**
	 * Anonymous read repository that forwards getRepository and both path lookups to this outer
	 * instance, so it reads the same files this class writes.
	 */
	private final AbstractPathReadArtifactRepository pathReadReposotory = new AbstractPathReadArtifactRepository() {

		public IRepository getRepository() {
			return AbstractPathWriteArtifactRepository.this.getRepository();
		}

		protected IPath getRepositoryPath(IArtifactKey key) throws CoreException {
			return AbstractPathWriteArtifactRepository.this.getRepositoryPath(key);
		}

		protected IPath getRepositoryPath() throws CoreException {
			return AbstractPathWriteArtifactRepository.this.getRepositoryPath();
		}

	};

	abstract protected IPath getRepositoryPath(IArtifactKey key)
			throws CoreException;

	abstract protected IPath getRepositoryPath() throws CoreException;

	public IStatus initializeArtifactRepository(IRepositoryInfo repInfo) {
		return pathReadReposotory.initializeArtifactRepository(repInfo);
	}

	abstract public void createArtifactRepository(IRepositoryInfo repInfo)
	throws Exception;

	abstract public void deleteArtifactRepository();

	/**
	 * Should be called by implementing classes
	 */
	protected void doCreateArtifactRepository(IRepositoryInfo repInfo)
	throws Exception {
		// With this option set, no aTOC file is written and no digest entry is added.
		if (UserOptions.getDontWriteAtoc()) {
			// writing the aTOC is disabled by user option
			return;
		}
		
		// The base path comes from the location string in repInfo, not from getRepositoryPath().
		IPath basepath = new Path(repInfo.getLocationStr());

		try {
			ArtifactTableOfContents.Parameters atocParams = getAtocParameters(repInfo);
			// After the aTOC is saved, the callback passes the saved location to onSave, which
			// adds it to the digest table of contents.
			ArtifactTableOfContents.createToc(atocParams, basepath,
					new ArtifactTableOfContents.IOnAtocSaved() {
				public void onSave(IPath basePath, IPath fullPath,
						IContentInfo contentInfo, IProgressMonitor m) {
					AbstractPathWriteArtifactRepository.this
					.onSave(basePath, fullPath, contentInfo, m);
				}
			});
		} catch (IOException e) {
			// log and rethrow as a CoreException
			String msg = NLS.bind(Messages.create_artifact_toc_failed, basepath.toString());
			// The IOException is logged at debug level and rethrown as a CoreException carrying
			// the same ERROR status.
			IStatus status = Statuses.ERROR.get(e, msg);
			log.debug(status);
			throw new CoreException(status);
			
		}

	}

	/**
	 * Should be called from implementing classes
	 */
	protected void doDeleteArtifactRepository() {
		// A null session is passed to readArtifactToc, and progress is not reported.
		IProgressMonitor monitor = new NullProgressMonitor();
		try {
			// access the toc, and delete it if the toc is empty
			IReadArtifactRepo.IArtifactToc atoc = pathReadReposotory
			.readArtifactToc(null, monitor);
			// The aTOC is removed only when it exists and lists zero artifacts; a non-empty aTOC
			// is left in place.
			if (atoc != null && atoc.getSummary().getCount() == 0) {
				IPath basepath = getRepositoryPath();
				ArtifactTableOfContents.Parameters atocParams = getAtocParameters(getRepository()
						.getRepositoryInfo());
				ArtifactTableOfContents.removeEmptyToc(atocParams, basepath);
			}
		} catch (CoreException e) {
			// Failures are logged at debug level and swallowed, so deletion never throws from
			// here.
			log.debug(e.getStatus());
		}
	}

	protected IStatus doGetArtifactLocator(IArtifactSession session,
			IArtifact artifact, IContentInfo tocContentInfo,
			IProgressMonitor monitor, IArtifactLocator[] result) {
		return pathReadReposotory.doGetArtifactLocator(session, artifact, tocContentInfo,
				monitor, result);
	}

	protected IStatus doAddArtifact(IArtifactSession session,
			IArtifact artifact, IContentLocator sourceLocator,
			IProgressMonitor monitor, IArtifactLocator[] outTargetLocator) {
		IPath targetPath;

		try {
			targetPath = getRepositoryPath(artifact.getKey());
		} catch (CoreException e) {
			return createAddArtifactError(artifact, e.getStatus());
		}

		// Work is split with weights 10, 1 and 2, giving the download 10/13 of the progress, the
		// digest lookup 1/13 and the content computation 2/13.
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, new int[] {
				10, 1, 2, });

		IDownloadedFile dlUncached = sourceLocator.downloadToFile(session,
				targetPath, pm.next());

		try {
			IStatus status;
			status = dlUncached.getStatus();
			// A cancelled download is returned as is, without being logged or wrapped.
			if (status.matches(IStatus.CANCEL)) {
				return status;
			}
			
			// Warning or info statuses are logged to the session and processing goes on; only
			// ERROR aborts the add.
			if (!status.isOK()) {
				session.log(status);
				// only bail on error
				if (status.matches(IStatus.ERROR)) {
					return createAddArtifactError(artifact, status);
				}
			}

			// if the client is not interested in the target locator we are done
			if (outTargetLocator == null) {
				// When no locator is wanted, content info is never computed and the downloaded
				// file is kept.
				return status;
			}

			List<IStatus> statusKeep = new ArrayList<IStatus>();
			statusKeep.add(status);

			SimpleContentInfo outContentInfo = new SimpleContentInfo();

			// Digests are computed in the algorithms the TOC prefers, so the content info can be
			// compared with TOC entries.
			String[] digests = getTocPreferredDigests(session, pm.next());
			IStatus statusCompute = AbstractContentLocator.computeOutContentInfo(status, session, artifact,
					sourceLocator, dlUncached, pm.next(), digests,
					outContentInfo);
			if (!statusCompute.isOK()) {
				statusKeep.add(statusCompute);
			}

			// remove the downloaded file if cancelled or failed
			if (statusCompute.matches(IStatus.CANCEL | IStatus.ERROR)) {
				File file = dlUncached.getFile();
				if (file!=null) {
					FileUtil.rm(file);
				}
				if (statusCompute.matches(IStatus.ERROR)) {
					// The error carries both the download status and the computation status kept
					// in statusKeep.
					return createAddArtifactError(artifact, statusKeep
							.toArray(new IStatus[statusKeep.size()]));
				}
				if (statusCompute.matches(IStatus.CANCEL)) {
					return statusCompute;
				}
			}

			IArtifact artifactForToc = getArtifactForTocLogIssues(artifact,
					sourceLocator, dlUncached, targetPath, outContentInfo);
			// The locator is returned through slot 0 of the caller's array; the returned status is
			// the download status.
			outTargetLocator[0] = new FileArtifactLocator(getRepository(),
					artifactForToc, outContentInfo,
					targetPath.toFile());
			return status;
		} catch (CoreException e) {
			return createAddArtifactError(artifact, e.getStatus());
		} finally {
			// Runs on every return path, including the early cancel and error returns.
			pm.done();
		}

	}

	protected abstract void doRemoveArtifactFile(IArtifactLocator locator,
			IPath targetPath, IProgressMonitor monitor) throws CoreException;

	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session,
			IProgressMonitor monitor) throws CoreException {
		return pathReadReposotory.readArtifactToc(session, monitor);
	}

	public IReadArtifactRepo.IArtifactToc readCachedArtifactToc(IArtifactSession session,
			IPath tocCache, IProgressMonitor monitor) {
		return pathReadReposotory.readCachedArtifactToc(session, tocCache,
				monitor);
	}

	public IReadArtifactRepo.IArtifactTocCapabilities getArtifactTocCapabilities() {
		return pathReadReposotory.getArtifactTocCapabilities();
	}

	protected IStatus doRemoveArtifact(IArtifactSession session,
			IArtifactLocator locator, IProgressMonitor monitor) {
		try {
			// The target path is resolved from the locator's key, and the subclass removes the
			// file there.
			IPath targetPath = getRepositoryPath(locator.getArtifactKey());
			doRemoveArtifactFile(locator, targetPath, monitor);
		} catch (CoreException e) {
			return createRemoveArtifactError(locator.getArtifactKey(), e
					.getStatus(), null);
		}
		return Status.OK_STATUS;
	}

	public Object getAdapter(Class adapter) {
		// Returning this lets callers reach the aTOC update methods through getAdapter.
		if (adapter == IArtifactTocUpdate.class) {
			return this;
		}
		return super.getAdapter(adapter);

	}

	private void onSave(IPath basePath, IPath fullPath,
			IContentInfo contentInfo, IProgressMonitor m) {
		// The digest table of contents lives at the repository location.
		ICicLocation digestTocLocation = getRepository().getLocation().append(
		"");
		// make the saved aTOC location relative to the repository location
		IPath relativePath = PathUtil.makeRelative(new Path(digestTocLocation
				.toString()), fullPath);
		// One entry is added per saved aTOC, keyed by its path relative to the repository
		// location.
		TableOfContents.TocEntry tocEntry = new TableOfContents.TocEntry(relativePath.toString(), null,
				contentInfo);
		Collection<TableOfContents.TocEntry> entriesToAdd = Collections.singleton(tocEntry);

		DigestTableOfContents.addTocEntries(digestTocLocation, entriesToAdd, m);
	}

	public IStatus updateArtifactTocAddOrChange(IArtifactSession session,
			IArtifact[] artifacts, IProgressMonitor monitor) {
		if (UserOptions.getDontWriteAtoc()) {
			// writing the aTOC is disabled by user option
			return Status.OK_STATUS;
		}

		// The aTOC is only updated when the repository reports an OK status; any other status is
		// returned unchanged.
		IStatus status = getRepository().getStatus(false, monitor);
		if (status.isOK()) {
			IPath basepath;
			try {
				basepath = getRepositoryPath();
			} catch (CoreException e) {
				return e.getStatus();
			}

			// Resets the status so that only an exception during the update can turn the result
			// into an error.
			status = Status.OK_STATUS;
			try {
				ArtifactTableOfContents.Parameters atocParams = getAtocParameters(getRepository()
						.getRepositoryInfo());
				ArtifactTableOfContents.addOrUpdateTocArtifacts(session,
						atocParams, basepath, artifacts, new ArtifactTableOfContents.IOnAtocSaved() {
					public void onSave(IPath basePath, IPath fullPath,
							IContentInfo contentInfo, IProgressMonitor m) {
						AbstractPathWriteArtifactRepository.this.onSave(
								basePath, fullPath, contentInfo, m);
					}
				}, new SubProgressMonitor(monitor, 0));
				// Clears the aTOC cached in the session so that the next read loads the updated
				// file.
				ArtifactSession.asSessionAtoc(session).setArtifactToc(this, null);// need new aTOC
			} catch (Exception e) {
				String msg = NLS.bind(Messages.update_artifact_toc_failed, basepath.toString());
				// Any exception becomes an ERROR status with code 122, and the session's cached
				// aTOC is then left as it was.
				status = Statuses.ERROR.get(122, e, msg);
			}
		}
		return status;

	}

	public IStatus updateArtifactTocRemove(IArtifactSession session,
			IArtifact[] artifacts, IProgressMonitor monitor) {
		// One tick is planned; done() in the finally block also runs on the early returns.
		monitor.beginTask("", 1); //$NON-NLS-1$
		try {
			if (UserOptions.getDontWriteAtoc()) {
				// writing the aTOC is disabled by user option
				return Status.OK_STATUS;
			}

			IStatus status = getRepository().getStatus(false, monitor);

			if (status.isOK()) {
				IPath basepath;
				try {
					basepath = getRepositoryPath();
				} catch (CoreException e) {
					return e.getStatus();
				}

				status = Status.OK_STATUS;
				try {
					ArtifactTableOfContents.Parameters atocParams = getAtocParameters(getRepository()
							.getRepositoryInfo());
					// Removes the artifacts' entries from the aTOC, and each save is again
					// recorded through onSave.
					ArtifactTableOfContents.removeTocEntries(session, atocParams, basepath,
							artifacts, new ArtifactTableOfContents.IOnAtocSaved() {
						public void onSave(IPath basePath, IPath fullPath,
								IContentInfo contentInfo, IProgressMonitor m) {
							AbstractPathWriteArtifactRepository.this
							.onSave(basePath, fullPath, contentInfo, m);
						}
					}, new SubProgressMonitor(monitor, 0));
					ArtifactSession.asSessionAtoc(session).setArtifactToc(
							this, null);// need new aTOC
					// The tick is counted only when the removal and the cache reset both succeed.
					monitor.worked(1);
				} catch (Exception e) {
					String msg = NLS.bind(Messages.update_artifact_toc_failed, basepath.toString());
					status = Statuses.ERROR.get(122, e, msg);
				}
			}

			return status;
		} finally {
			monitor.done();
		}
	}
}
