/*
 * Locates the artifacts of a remote repository by URL alone. Each artifact's update-site path is
 * appended to the repository location and wrapped in a URL locator, and no table of contents is
 * ever read or cached. Subclasses supply the repository through getRepository, and every URL is
 * built from it, so the location is read again on each lookup.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractWriteArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactToPathUtil;
import com.ibm.cic.common.core.internal.artifactrepo.URLRemoteArtifactLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The artifacts of a repository read through URLs: each artifact is at its update site path under
 * the repository location.
 */
public abstract class RemoteArtifactRepository extends AbstractReadArtifactRepo {

	/** @return the repository of these artifacts */
	public abstract IRepository getRepository();

	protected IPath getUpdateSiteCompatiblePath(IArtifact artifact) {
		return ArtifactToPathUtil.getUpdateSiteCompatiblePath(artifact);
	}

	/**
	 * @return the URL of the path under the location
	 */
	protected URL makeURL(ICicLocation location, IPath path) {
		// The path is appended as a string. For example, a location ending in repo with the path
		// plugins/a.jar gives the URL of repo/plugins/a.jar.
		return location.append(path.toString()).toURL();
	}

	/**
	 * @return the URL of the artifact
	 */
	protected URL getRepositoryURL(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) throws CoreException {
		// Session and monitor are unused here; the URL depends only on the repository location and
		// the artifact.
		return makeURL(getRepository().getLocation(), getUpdateSiteCompatiblePath(artifact));
	}

	/**
	 * A remote repository has no artifact table of contents (its capabilities say so).
	 */
	public IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) {
		// Both table-of-contents readers return null, so callers get no listing of artifacts from
		// this repository.
		return null;
	}

	public IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath cacheLocation, IProgressMonitor monitor) {
		return null;
	}

	/**
	 * The locator of the artifact's URL, with the content info the table of contents records; the
	 * URL is not checked to exist here.
	 */
	protected IStatus doGetArtifactLocator(IArtifactSession session, IArtifact artifact, IContentInfo tocContentInfo,
			IProgressMonitor monitor, IArtifactLocator[] result) {
		try {
			URL url = getRepositoryURL(session, artifact, monitor);
			// Builds a new content info from the table's entry when there is one, otherwise an
			// empty one, and pairs it with the artifact to form the table-of-contents artifact.
			SimpleContentInfo contentInfo = tocContentInfo != null ? new SimpleContentInfo(tocContentInfo) : new SimpleContentInfo();
			// The locator goes into slot 0 of the caller's array. On failure the slot is left
			// unset, and the returned status gives the reason.
			result[0] = new URLRemoteArtifactLocator(getRepository(), url,
					AbstractWriteArtifactRepo.getArtifactForToc(artifact, contentInfo), artifact.getContentInfo());
			return Status.OK_STATUS;
		} catch (CoreException e) {
			// Only a CoreException raised while building the URL becomes a locator error; runtime
			// exceptions propagate.
			return createGetArtifactLocatorError(artifact, e.getStatus(), null);
		}
	}
}
