/*
 * Each call changes one artifact and reports the outcome as a status. The table of contents stays
 * stale until the matching IArtifactTocUpdate method is called for the artifacts that were
 * changed.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Adds artifacts to and removes artifacts from a repository, leaving its table of contents to be
 * updated afterwards ({@link IArtifactTocUpdate}).
 */
public interface IArtifactWrite {

	/**
	 * @param session
	 * @param options
	 * @param artifact the artifact to add
	 * @param sourceLocator where its content comes from
	 * @param replace whether an artifact already there is replaced
	 * @param monitor
	 * @param outTargetLocator if not null, its first element receives the locator of the added
	 *            artifact
	 */
	public IStatus addArtifactNoTocUpdate(IArtifactSession session, AddOption options, IArtifact artifact,
			IContentLocator sourceLocator, boolean replace, IProgressMonitor monitor, IArtifactLocator[] outTargetLocator);

	/**
	 * Removes the artifact the locator points at. Like the add, it leaves the table of contents to
	 * a later updateArtifactTocRemove call.
	 */
	public IStatus removeArtifactNoTocUpdate(IArtifactSession session, IArtifactLocator locator, IProgressMonitor monitor);
}
