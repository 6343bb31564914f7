package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactToPathUtil;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The artifacts of a repository read through URLs: each artifact is at its update site path under
 * the repository location.
 */
public abstract class RemoteArtifactRepository {

	/** @return the repository of these artifacts */
	public abstract IRepository getRepository();

	protected IPath getUpdateSiteCompatiblePath(IArtifact artifact) {
		return ArtifactToPathUtil.getUpdateSiteCompatiblePath(artifact);
	}

	/**
	 * @return the URL of the path under the location
	 */
	protected URL makeURL(ICicLocation location, IPath path) {
		return location.append(path.toString()).toURL();
	}

	/**
	 * @return the URL of the artifact
	 */
	protected URL getRepositoryURL(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor) throws CoreException {
		return makeURL(getRepository().getLocation(), getUpdateSiteCompatiblePath(artifact));
	}
}
