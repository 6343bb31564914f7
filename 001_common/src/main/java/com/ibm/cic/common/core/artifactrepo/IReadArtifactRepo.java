/*
 * Declares a readable artifact repository and its table of contents. The capabilities say whether
 * a table is supported and which digest algorithms it uses, and the table gives a summary and the
 * artifacts of each category. Reading needs a session and a monitor and may throw CoreException. A
 * cached copy can also be read from a given path.
 */
package com.ibm.cic.common.core.artifactrepo;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An artifact repository that artifacts are read from, with its artifact table of contents.
 */
public interface IReadArtifactRepo extends IAdaptable {

	/** A category of artifacts in a table of contents. */
	public interface ICategory {
	}

	/** Counts and sizes of the artifacts of a table of contents. */
	public interface ISummary {

		public int getCount();

		public long getTotalSize();

		/** @return the digest algorithms that the artifacts carry */
		public List getAvailableDigests();

		/** @return how many artifacts carry a digest of the given algorithm */
		public int getAvailableDigestsCount(String algorithm);
	}

	/** The artifact table of contents of a repository. */
	public interface IArtifactToc {

		public ISummary getSummary();

		/** @return the {@link ICategory}s of the table of contents */
		public Collection getContainedCategories();

		/** @return the artifacts of a category */
		public List getContents(IArtifactSession session, ICategory category, IProgressMonitor monitor) throws CoreException;
	}

	/** Whether a repository keeps a table of contents, and with which digests. */
	public interface IArtifactTocCapabilities {

		/**
		 * Capabilities for a repository without a table of contents: no preferred algorithm (null)
		 * and a new empty array on each call, so callers can loop over the algorithms without a
		 * null check.
		 */
		public static final IArtifactTocCapabilities NOT_SUPPORTED = new IArtifactTocCapabilities() {
			public boolean isTocSupported() {
				return false;
			}

			public String getPreferredDigestAlgorithm() {
				return null;
			}

			public String[] getDigestAlgorithms() {
				return new String[0];
			}
		};

		public boolean isTocSupported();

		public String getPreferredDigestAlgorithm();

		public String[] getDigestAlgorithms();
	}

	public IArtifactTocCapabilities getArtifactTocCapabilities();

	/**
	 * AbstractModifyArtifactsAndUpdateToc asks this before it plans a table update, together with
	 * adapting the repository to IArtifactTocUpdate.
	 */
	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException;

	public IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException;

	public IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath cacheLocation, IProgressMonitor monitor) throws CoreException;
}
