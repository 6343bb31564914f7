/*
 * Lets a repository whose site properties require the enclosing volume context open only when its
 * info carries that context. Repositories that do not require it always pass, and both other
 * outcomes go through result.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Checks the "EnclosingVolumeRepository" required context: a repository on a disk of a disk set
 * may only be opened through the volume repository of that disk set, which sets this context on
 * the repository info.
 */
class EnclosingVolumeRepositoryContextChecker extends RepositoryContext.AbstractRepositoryContext {

	public EnclosingVolumeRepositoryContextChecker() {
		super("EnclosingVolumeRepository"); //$NON-NLS-1$
	}

	@Override
	public IStatus checkRequiredContext(IRepositoryInfo repoInfo, Map repoProperties) {
		if (!hasThisRequireContext(repoProperties)) {
			return Status.OK_STATUS;
		}
		if (hasThisContext(repoInfo)) {
			return result(repoInfo, Status.OK_STATUS);
		}
		// The error names the repository's location, so the message shows which repository was
		// opened directly.
		return result(repoInfo, Statuses.ERROR.get(
				6020,
				Messages.EnclosingVolumeRepositoryContextChecker_mustBeOpenedViaEnclosingDiskSet,
				new Object[] { repoInfo.getLocationStr() }));
	}
}
