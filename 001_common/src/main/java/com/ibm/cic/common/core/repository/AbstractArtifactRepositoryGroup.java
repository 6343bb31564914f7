/*
 * Supplies the artifact repository methods of a repository group that has no table of contents of
 * its own. All table of contents methods report none, and adapters are looked up for the group
 * repository rather than for this object. Subclasses supply the group and its member repositories.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * The artifact side of a repository group: a group has no artifact table of contents of its own;
 * its artifacts are found in its repositories.
 */
public abstract class AbstractArtifactRepositoryGroup implements IReadArtifactRepo {

	/** @return the repositories of the group */
	protected abstract Collection getRepositories();

	/** @return the group */
	public abstract IRepository getRepository();

	public Object getAdapter(Class adapter) {
		// The platform adapter manager is asked with the group returned by getRepository as the
		// adaptable object.
		return Platform.getAdapterManager().getAdapter(getRepository(), adapter);
	}

	public IArtifactTocCapabilities getArtifactTocCapabilities() {
		// Capabilities, presence and both reads all agree that there is no table of contents here.
		return IArtifactTocCapabilities.NOT_SUPPORTED;
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return false;
	}

	public IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		return null;
	}

	public IArtifactToc readCachedArtifactToc(IArtifactSession session, IPath cacheLocation, IProgressMonitor monitor) throws CoreException {
		return null;
	}
}
