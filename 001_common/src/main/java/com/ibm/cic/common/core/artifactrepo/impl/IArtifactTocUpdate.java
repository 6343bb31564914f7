/*
 * Pairs with IArtifactWrite, whose NoTocUpdate methods change artifacts and leave the table stale.
 * Afterwards one of these two methods is called with the same session and the artifacts that were
 * touched: one for additions or changes, one for removals.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Updates the table of contents of an artifact repository after artifacts were added or removed.
 */
public interface IArtifactTocUpdate {

	public IStatus updateArtifactTocAddOrChange(IArtifactSession session, IArtifact[] artifacts,
			IProgressMonitor monitor);

	public IStatus updateArtifactTocRemove(IArtifactSession session, IArtifact[] artifacts, IProgressMonitor monitor);
}
