/*
 * Serves artifacts from repositories that map each artifact key to a file path. A locator lookup
 * resolves that path and builds content info from the table-of-contents info when given. It fills
 * in the file length only when no such info exists, then wraps the file in a FileArtifactLocator.
 * Reading the artifact table of contents can first read a digest table of contents to get the
 * expected content info of the atoc file, then loads the atoc with it. Failures other than
 * cancellation are rethrown as errors with code 120 naming the base path.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.artifactrepo.FileArtifactLocator;
import com.ibm.cic.common.core.internal.repository.DigestTableOfContents;
import com.ibm.cic.common.core.internal.repository.TableOfContents;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Base class for artifact repositories whose artifacts are located by path.
 */
public abstract class AbstractPathReadArtifactRepository
		extends AbstractReadArtifactRepo {

	@Override
	abstract public IRepository getRepository();

	/**
	 * get the full path for an artifact in the repository. Note artifact has no
	 * the content (as needed for artifact locator)
	 * 
	 * @param artifactKey
	 * @return path to artifact
	 * @throws CoreException
	 */
	protected abstract IPath getRepositoryPath(IArtifactKey artifactKey)
			throws CoreException;

	/**
	 * get the full path for the repository
	 * 
	 * @return path to the repository
	 * @throws CoreException
	 */
	protected abstract IPath getRepositoryPath() throws CoreException;

	@Override
	public IStatus initializeArtifactRepository(IRepositoryInfo repInfo) {
		return super.initializeArtifactRepository(repInfo);
	}

	@Override
	public IStatus doGetArtifactLocator(IArtifactSession session,
			IArtifact artifact, IContentInfo tocContentInfo,
			IProgressMonitor monitor, IArtifactLocator[] result) {
		// One unit of work, reported only after the locator is stored; done() runs in the finally
		// block even on the error return.
		monitor.beginTask("", 1); //$NON-NLS-1$
		try {
			FileArtifactLocator locator;
			try {
				IPath targetPath = getRepositoryPath(artifact.getKey());

				File file = targetPath.toFile();
				SimpleContentInfo contentInfo;

				// Table-of-contents info, when given, seeds the content info; otherwise it starts
				// empty.
				if (tocContentInfo != null) {
					contentInfo = new SimpleContentInfo(tocContentInfo);
				} else {
					contentInfo = new SimpleContentInfo();
				}

				// size not known yet
				if (contentInfo.getSize() == Long.MIN_VALUE) {
					if (tocContentInfo == null) {
						contentInfo.setSize(file.length());
					} else {
						log.status(Statuses.WARNING
								.get(Messages.AbstractPathReadArtifactRepository_NoSizeRecordedInAtocFor,
										targetPath));
					}
				}

				// The locator's artifact carries the content info computed here, while the
				// caller's artifact content info is passed as the expected info.
				IArtifact locatorArtifact = AbstractWriteArtifactRepo
						.getArtifactForToc(artifact, contentInfo);

				locator = new FileArtifactLocator(getRepository(),
						locatorArtifact, artifact.getContentInfo(), file);
			} catch (CoreException e) {
				// A path resolution failure returns an error status and leaves result[0] unset.
				return createGetArtifactLocatorError(artifact, e.getStatus(),
						null);
			}
			// The caller must pass an array with at least one element; the locator goes in slot 0.
			result[0] = locator;

			monitor.worked(1);
			return Status.OK_STATUS;
		} finally {
			monitor.done();
		}
	}

	@Override
	public IArtifactToc readArtifactToc(IArtifactSession session,
			IProgressMonitor monitor) throws CoreException {
		return readArtifactToc(session, getRepository().getRepositoryInfo(),
				monitor);
	}

	public static IArtifactToc readArtifactToc(IArtifactSession session,
			IRepositoryInfo repoInfo, IProgressMonitor monitor)
			throws CoreException {
		// The base path is used both to load the atoc and in the failure messages below.
		IPath basepath = new Path(repoInfo.getLocationStr());

		try {
			SplitProgressMonitor spm;
			// Stays empty when digests are unsupported or when the digest table of contents or its
			// atoc entry is missing.
			IContentInfo contentInfo = ContentInfo.EMPTY_CONTENT_INFO;

			ArtifactTableOfContents.Parameters atocParams = getAtocParameters(repoInfo);

			if (atocParams.supportDigests()) {
				// Two slices: one for the digest table of contents and one for the atoc; without
				// digests, a single slice.
				spm = new SplitProgressMonitor(monitor, 2);

				ICicLocation digestTocLocation = repoInfo.getLocation()
						.append("");//$NON-NLS-1$

				TableOfContents.Toc toc = DigestTableOfContents.getDigestToc(
						digestTocLocation, spm.next());

				if (toc != null) {
					String atocRelativeName = atocParams
							.getAtocFilePathAsString();
					// The entry keyed by the atoc's relative path supplies the expected content
					// info for loading the atoc.
					TableOfContents.TocEntry tocEntry = toc.getEntry(atocRelativeName);
					if (tocEntry != null) {
						contentInfo = tocEntry.getContentInfo();
					}
				}
			} else {
				spm = new SplitProgressMonitor(monitor, 1);
			}

			ArtifactTableOfContents.TocHolder tocHolder = ArtifactTableOfContents.getToc(session,
					atocParams, basepath, contentInfo, spm.next());

			return tocHolder;
		} catch (CoreException e) {
			// Cancellation is rethrown unchanged, so callers see a cancel and not a read failure.
			if (e.getStatus().matches(IStatus.CANCEL)) {
				throw e;
			} else {
				ICicStatus status = Statuses.ERROR.get(
						120, e,
						Messages.read_artifact_toc_failed, basepath);
				throw new CoreException(status);
			}
		} catch (Exception e) {
			ICicStatus status = Statuses.ERROR
					.get(120, e,
							Messages.read_artifact_toc_failed, basepath);
			throw new CoreException(status);
		}
	}

	@Override
	public IArtifactToc readCachedArtifactToc(IArtifactSession session,
			IPath tocCache, IProgressMonitor monitor) {
		throw new AssertionError("NYI"); //$NON-NLS-1$
	}

	@Override
	public IArtifactTocCapabilities getArtifactTocCapabilities() {
		// A new capabilities object is built on each call, and it always reports that a table of
		// contents is supported.
		return new IArtifactTocCapabilities() {

			@Override
			public boolean isTocSupported() {
				return true;
			}

			@Override
			public String getPreferredDigestAlgorithm() {
				// The preferred algorithm is the first entry of the list that getDigestAlgorithms
				// returns.
				String[] digestAlgorithms = getDigestAlgorithms();
				return digestAlgorithms[0];
			}

			@Override
			public String[] getDigestAlgorithms() {
				return ContentInfoComputation.getPreferredAlgorithms();
			}
		};
	}
}
