/*
 * Base for writable artifact repositories. Adding and removing go straight to the subclass hooks
 * without touching the table of contents, and helpers prepare the entries recorded there.
 * ArtifactForToc pairs an artifact's key and attributes with newly worked-out content info, and
 * getTocPreferredDigests tells which digests to compute. getArtifactForTocLogIssues logs a size
 * mismatch before building that entry. The error helpers wrap add and remove failures into
 * statuses naming the artifact and the repository.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Base of the artifact repositories that artifacts are added to and removed from.
 */
public abstract class AbstractWriteArtifactRepo extends AbstractReadArtifactRepo implements IArtifactWrite {

	/**
	 * The artifact entered in a table of contents: the key of an artifact with the content info
	 * worked out for it.
	 */
	private static class ArtifactForToc implements IArtifact {
		/**
		 * The wrapped artifact supplies the key, the exploded flag and the text forms; only the
		 * content info is replaced.
		 */
		private final IArtifact artifact;
		/**
		 * This is the content info as passed to getArtifactForToc; getArtifactForTocLogIssues
		 * gives the one measured for the added file.
		 */
		private final IContentInfo contentInfo;

		ArtifactForToc(IArtifact artifact, IContentInfo contentInfo) {
			this.artifact = artifact;
			this.contentInfo = contentInfo;
		}

		public IArtifactKey getKey() {
			return artifact.getKey();
		}

		public IContentInfo getContentInfo() {
			return contentInfo;
		}

		public boolean isExploded() {
			return artifact.isExploded();
		}

		public String toUserString() {
			return artifact.toUserString();
		}

		@Override
		public String toString() {
			return artifact.toString();
		}
	}

	/**
	 * @return the artifact with the content info
	 */
	public static IArtifact getArtifactForToc(IArtifact artifact, IContentInfo contentInfo) {
		// An earlier wrapper is unwrapped so wrappers never nest. Wrapping twice keeps the
		// original artifact and only the newest content info.
		if (artifact instanceof ArtifactForToc) {
			artifact = ((ArtifactForToc) artifact).artifact;
		}
		return new ArtifactForToc(artifact, contentInfo);
	}

	protected abstract IStatus doAddArtifact(IArtifactSession session, IArtifact artifact, IContentLocator sourceLocator,
			IProgressMonitor monitor, IArtifactLocator[] outTargetLocator);

	protected abstract IStatus doRemoveArtifact(IArtifactSession session, IArtifactLocator locator,
			IProgressMonitor monitor);

	public IStatus addArtifactNoTocUpdate(IArtifactSession session, AddOption options, IArtifact artifact,
			IContentLocator sourceLocator, boolean replace, IProgressMonitor monitor, IArtifactLocator[] outTargetLocator) {
		// This goes straight to the subclass hook and writes nothing to the table of contents.
		return doAddArtifact(session, artifact, sourceLocator, monitor, outTargetLocator);
	}

	public IStatus removeArtifactNoTocUpdate(IArtifactSession session, IArtifactLocator locator,
			IProgressMonitor monitor) {
		// Likewise, the table of contents is left as it is.
		return doRemoveArtifact(session, locator, monitor);
	}

	/**
	 * @return the digest algorithms recorded in the table of contents, null if the repository keeps
	 *         none (then only sizes are worked out)
	 * @throws CoreException if the table of contents cannot be read
	 */
	protected String[] getTocPreferredDigests(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		// With table of contents support, exactly one algorithm is returned: the capability's
		// preferred one. Without support, the result is null.
		IArtifactTocCapabilities capabilities = getArtifactTocCapabilities();
		if (!capabilities.isTocSupported()) {
			return null;
		}
		return new String[] { capabilities.getPreferredDigestAlgorithm() };
	}

	/**
	 * @return the artifact entered in the table of contents; a size differing from the size
	 *         expected is logged
	 */
	protected IArtifact getArtifactForTocLogIssues(IArtifact artifact, IContentLocator sourceLocator,
			IDownloadedFile downloaded, IPath targetPath, SimpleContentInfo outContentInfo) {
		// Long.MIN_VALUE marks an unknown size on either side. The warning is logged only when
		// both sizes are known and differ, for example expected 1000 and actual 998.
		long expected = artifact.getContentInfo().getSizeInfo().getDownloadSize();
		long actual = outContentInfo.getSize();
		if (expected != Long.MIN_VALUE && actual != Long.MIN_VALUE && expected != actual) {
			log.warning("Size of {0} added at {1} is {2}, expected {3}", //$NON-NLS-1$
					artifact.toUserString(), targetPath, Long.valueOf(actual), Long.valueOf(expected));
		}
		// A mismatch is only logged. The entry is built either way and records outContentInfo, not
		// the expected content info.
		return getArtifactForToc(artifact, outContentInfo);
	}

	public IStatus createAddArtifactError(IArtifact artifact, IStatus status) {
		// A single status is wrapped in a one-element array for the multi-status form.
		return createAddArtifactError(artifact, new IStatus[] { status });
	}

	public IStatus createAddArtifactError(IArtifact artifact, IStatus[] statuses) {
		// The message names the artifact and the repository's pure system name. Every given status
		// is merged as a child, in array order.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(11, Messages.add_artifact_failed_to_repo,
				artifact.toUserString(), getRepository().getUserNames().getPureSystemName());
		for (IStatus status : statuses) {
			ms.merge(status);
		}
		return ms;
	}

	public IStatus createAddArtifactError(IArtifact artifact, Exception e) {
		// The exception form builds a single error, not a multi-status.
		return Statuses.ERROR.get(11, e, Messages.add_artifact_failed_to_repo, artifact.toUserString(),
				getRepository().getUserNames().getPureSystemName());
	}

	public IStatus createRemoveArtifactError(IArtifactKey key, IStatus status, Throwable e) {
		// As with the locator error, the given status is merged; otherwise an error built from the
		// exception is merged, so there is always one child.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(12, e, Messages.delete_file_failed, key.toString());
		if (status != null) {
			ms.merge(status);
		} else {
			ms.merge(Statuses.ERROR.get(12, e, Messages.delete_file_failed, key.toString()));
		}
		return ms;
	}
}
