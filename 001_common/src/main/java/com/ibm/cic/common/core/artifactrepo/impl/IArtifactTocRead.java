/*
 * Defines the read of a repository's artifact table of contents within a session, with failures
 * raised as CoreException.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads the table of contents of an artifact repository.
 */
public interface IArtifactTocRead {

	public IReadArtifactRepo.IArtifactToc readArtifactToc(IArtifactSession session, IProgressMonitor monitor)
			throws CoreException;
}
