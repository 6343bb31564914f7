/*
 * Base for readable artifact repositories that routes every read through getArtifactLocator. That
 * method supplies a one-call session if none is given and looks up the artifact's content info in
 * the table of contents cached on the session. It passes that content info to the subclass's
 * doGetArtifactLocator. existsArtifact and getArtifactFile build on the locator to validate or
 * download the artifact, splitting their monitor between locating and the follow-up step. Static
 * helpers build the error and not-found statuses used along these paths.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactSessionAtoc;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactSession;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base of the artifact repositories that artifacts are read from. A locator is got with the
 * content info that the table of contents records for the artifact, when the session uses tables
 * of contents; the table of contents is read once per session.
 */
public abstract class AbstractReadArtifactRepo implements IReadArtifactRepo, IArtifactGet, IArtifactTocRead {

	/**
	 * Shared logger, also used by AbstractWriteArtifactRepo to warn of size mismatches.
	 */
	protected static final Logger log = Logger.getLogger(AbstractReadArtifactRepo.class);

	public abstract IRepository getRepository();

	/**
	 * @param repInfo the information of the repository opened
	 * @return the status of the artifact repository
	 */
	public IStatus initializeArtifactRepository(IRepositoryInfo repInfo) {
		// Hook called with the opened repository's information; the base accepts every repository
		// with an OK status.
		return Status.OK_STATUS;
	}

	/**
	 * @param tocContentInfo the content info the table of contents records, null if none
	 * @param result its first element receives the locator
	 */
	protected abstract IStatus doGetArtifactLocator(IArtifactSession session, IArtifact artifact,
			IContentInfo tocContentInfo, IProgressMonitor monitor, IArtifactLocator[] result);

	/**
	 * @return the parameters of the table of contents of the repository
	 */
	public static ArtifactTableOfContents.Parameters getAtocParameters(IRepositoryInfo repoInfo) {
		// Digests and summaries are both kept, and the file lies at ATOC_FILE_PATH under the
		// repository.
		return new ArtifactTableOfContents.Parameters(true, true, ArtifactTableOfContents.Parameters.ATOC_FILE_PATH);
	}

	public Object getAdapter(Class adapter) {
		// Returns this repository for any class or interface it is an instance of, such as
		// IArtifactGet; otherwise null.
		if (adapter.isInstance(this)) {
			return this;
		}
		return null;
	}

	public IArtifactTocCapabilities getArtifactTocCapabilities() {
		// By default no table of contents is supported, so hasArtifactToc is false and
		// getTocContentInfo returns null without reading anything.
		return IArtifactTocCapabilities.NOT_SUPPORTED;
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		if (!getArtifactTocCapabilities().isTocSupported()) {
			return false;
		}
		// Any non-null result from readArtifactToc counts as having a table of contents. Unlike
		// getTocContentInfo, this does not store the result on the session.
		return readArtifactToc(session, monitor) != null;
	}

	/**
	 * @return the content info the table of contents records for the artifact, null if there is
	 *         no table of contents or it does not list the artifact
	 */
	private IContentInfo getTocContentInfo(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor)
			throws CoreException {
		// Both the session setting and the repository's capability must allow a table of contents.
		// If either is off, the locator is got with no content info.
		if (!session.getSettings().getUseToc() || !getArtifactTocCapabilities().isTocSupported()) {
			return null;
		}
		IArtifactSessionAtoc sessionAtoc = ArtifactSession.asSessionAtoc(session);
		// The table of contents is cached per repository on the session, so only the first lookup
		// in a session reads it. When the read gives null, nothing is stored, so the read is tried
		// again on the next lookup.
		IArtifactToc atoc = sessionAtoc.getArtifactToc(this);
		if (atoc == null) {
			atoc = readArtifactToc(session, monitor);
			if (atoc == null) {
				return null;
			}
			sessionAtoc.setArtifactToc(this, atoc);
		}
		// This is a linear scan over every category and its artifacts, matching on key equality.
		// The first match wins, so with duplicate keys the earliest listed entry supplies the
		// content info.
		for (Iterator i = atoc.getContainedCategories().iterator(); i.hasNext();) {
			ICategory category = (ICategory) i.next();
			for (Object o : atoc.getContents(session, category, monitor)) {
				IArtifact listed = (IArtifact) o;
				if (listed.getKey().equals(artifact.getKey())) {
					return listed.getContentInfo();
				}
			}
		}
		return null;
	}

	public IStatus getArtifactLocator(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor,
			IArtifactLocator[] result) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// This follows the same one-call session pattern as downloads. The recursive call has a
		// session, and the finally closes it even if the lookup throws.
		if (session == null) {
			IArtifactSession singleCallSession = IArtifactSessionFactory.INSTANCE.createArtifactSession();
			try {
				return getArtifactLocator(singleCallSession, artifact, monitor, result);
			} finally {
				singleCallSession.close();
			}
		}
		// Two units of work: one for reading the table of contents, one for the subclass lookup.
		monitor.beginTask("", 2); //$NON-NLS-1$
		try {
			IContentInfo tocContentInfo;
			try {
				tocContentInfo = getTocContentInfo(session, artifact, new SubProgressMonitor(monitor, 1));
			} catch (CoreException e) {
				// A failure to read the table of contents ends the lookup with an error wrapping
				// its status; the subclass hook is not called.
				return createGetArtifactLocatorError(artifact, e.getStatus(), null);
			}
			return doGetArtifactLocator(session, artifact, tocContentInfo, new SubProgressMonitor(monitor, 1), result);
		} finally {
			monitor.done();
		}
	}

	public IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		monitor.beginTask("", 2); //$NON-NLS-1$
		try {
			IArtifactLocator[] result = new IArtifactLocator[1];
			IStatus status = getArtifactLocator(session, artifact, new SubProgressMonitor(monitor, 1), result);
			// A content-not-found status becomes an INFO not-found status rather than an error, so
			// a missing artifact is reported without a failure severity.
			if (StatusCodes.isContentNotFound(status)) {
				// the repository tells without a locator that it does not hold the artifact
				return createArtifactNotFoundStatus(IStatus.INFO, getRepository(), artifact);
			}
			// Errors and cancels pass through unchanged. So does any other status when no locator
			// was set, such as OK with result[0] still null.
			if (status.matches(IStatus.ERROR | IStatus.CANCEL) || result[0] == null) {
				return status;
			}
			// The locator itself checks that the content exists, given IStatus.INFO as the
			// severity argument.
			return result[0].validateExists(IStatus.INFO, new SubProgressMonitor(monitor, 1));
		} finally {
			monitor.done();
		}
	}

	public IStatus getArtifactFile(IArtifactSession session, IArtifact artifact, IPath destination,
			IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// Ten units in all: one for locating and nine for the download.
		monitor.beginTask("", 10); //$NON-NLS-1$
		try {
			IArtifactLocator[] result = new IArtifactLocator[1];
			IStatus status = getArtifactLocator(session, artifact, new SubProgressMonitor(monitor, 1), result);
			if (status.matches(IStatus.ERROR | IStatus.CANCEL) || result[0] == null) {
				return status;
			}
			// The session may still be null here, because getArtifactLocator's one-call session is
			// closed before it returns. The result is the status carried by the downloaded file.
			IDownloadedFile df = result[0].downloadToFile(session, destination, new SubProgressMonitor(monitor, 9));
			return df.getStatus();
		} finally {
			monitor.done();
		}
	}

	/**
	 * @param status the cause, may be null
	 * @param e the exception, may be null
	 * @return an error telling that no locator could be got for the artifact
	 */
	public static IStatus createGetArtifactLocatorError(IArtifact artifact, IStatus status, Throwable e) {
		// The multi-status names the artifact. The cause is merged if given; otherwise an error
		// built from the exception with the same message is merged, so there is always one child.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(5, e, Messages.exception, artifact.toUserString());
		if (status != null) {
			ms.merge(status);
		} else {
			ms.merge(Statuses.ERROR.get(5, e, Messages.exception, artifact.toUserString()));
		}
		return ms;
	}

	/**
	 * @return a status of the given severity telling that the repository does not hold the
	 *         artifact; it carries a {@link FileNotFoundException}
	 */
	public static IStatus createArtifactNotFoundStatus(int severity, IRepository repo, IArtifact artifact) {
		// Without a repository, the message gets an empty repository name.
		String repoName = repo == null ? "" : repo.getUserNames().getPureSystemName(); //$NON-NLS-1$
		// Severity comes from the caller; existsArtifact passes INFO.
		return Statuses.ST.createStatus(severity, 1, new FileNotFoundException(artifact.toUserString()),
				Messages.locator_does_not_exists_in, artifact.toUserString(), repoName);
	}

	/**
	 * @return an error telling that getting artifact files from the location failed
	 */
	public static IStatus createGetArtifactFilesFailedOperationError(String location, IStatus status, Throwable e) {
		// This has the same shape as the locator error: the given status is merged, or else an
		// error naming the location is built from the exception.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(6, e, Messages.get_artifact_files_failed_multistatus);
		if (status != null) {
			ms.merge(status);
		} else {
			ms.merge(Statuses.ERROR.get(6, e, Messages.exception, location));
		}
		return ms;
	}

	/**
	 * @return an error telling that the artifact could not be copied to the destination
	 */
	public static IStatus createGetArtifactFileError(IArtifact artifact, IPath destination, IOException e) {
		// The message names the artifact, an arrow, then the destination path.
		return Statuses.ERROR.get(7, e, Messages.exception, artifact.toUserString() + " -> " + destination); //$NON-NLS-1$
	}
}
