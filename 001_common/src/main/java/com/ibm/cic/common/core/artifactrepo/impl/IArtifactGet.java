/*
 * Defines the operations for reaching artifacts in one repository. Each call works in an artifact
 * session with a progress monitor and reports by status: existence, a locator returned through a
 * one-element array, or a copy to a destination file.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Gets artifacts out of a repository.
 */
public interface IArtifactGet {

	/**
	 * @return OK if the repository holds the artifact, a content-not-found status if not
	 */
	public IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor);

	/**
	 * @param result its first element receives the locator when the status is not an error
	 */
	public IStatus getArtifactLocator(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor,
			IArtifactLocator[] result);

	/**
	 * Copies the artifact to a file.
	 */
	public IStatus getArtifactFile(IArtifactSession session, IArtifact artifact, IPath destination,
			IProgressMonitor monitor);

	/**
	 * The repository these operations read from.
	 */
	public IRepository getRepository();
}
