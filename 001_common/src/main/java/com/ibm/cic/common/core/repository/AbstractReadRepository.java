/*
 * Gives a repository read from a location its default answer to whether it holds an artifact table
 * of contents. The answer comes only from the capabilities the subclass returns; the session and
 * monitor are not consulted.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base class for repositories read from a location: it has an artifact table of contents only
 * when its capabilities say so.
 */
public abstract class AbstractReadRepository extends AbstractBaseRepository {

	public AbstractReadRepository(String repType, String repVersion) {
		super(repType, repVersion);
	}

	public boolean hasArtifactToc(IArtifactSession session, IProgressMonitor monitor) throws CoreException {
		IReadArtifactRepo.IArtifactTocCapabilities capabilities = getArtifactTocCapabilities();
		// A null capabilities object counts as having no table of contents rather than as an
		// error.
		return capabilities != null && capabilities.isTocSupported();
	}
}
