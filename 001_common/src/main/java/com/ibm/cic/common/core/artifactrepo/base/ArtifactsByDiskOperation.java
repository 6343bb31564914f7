/*
 * Runs a disk operation against a source repository, choosing how by the repository's kind. A
 * group tries each usable member in turn, passing only the records still outstanding. A repository
 * that offers volume access by disk takes over the work itself, and any other repository is used
 * through its IArtifactGet. Failures from group members are merged into the disk operation's
 * multi-status.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.utils.CicMultiStatus;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

abstract class ArtifactsByDiskOperation extends ArtifactOperationMultiple {

	protected ArtifactsByDiskOperation(boolean supportsSuspendResume) {
		super(supportsSuspendResume);
	}

	private void doExecuteGroupSourceRepo(IArtifactSession session, IRepositoryGroup group,
			IVolumeAccessByDisk.IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs,
			MultiArtifactOperationOptions options, IProgressMonitor monitor) {

		IMultiArtifactOperationArguments records = artifactArgs;
		CicMultiStatus statusFailed = diskOperation.getMultiStatus();

		// Only members that are open and report an OK status are tried, in group order.
		LinkedList<IRepository> repos = new LinkedList<IRepository>();
		for (Iterator iter = group.iterator(); iter.hasNext();) {
			IRepository rep = (IRepository) iter.next();
			if (rep.isOpen() && rep.getStatus(false, monitor).isOK()) {
				repos.add(rep);
			}
		}

		boolean hadSuccess = false;

		for (Iterator<IRepository> iter = repos.iterator(); iter.hasNext();) {
			IRepository repo = iter.next();

			// Each member goes back through execute with its own sub-context, so every pass gets
			// the argument checks and the release of the sub-context.
			execute(session, diskOperation.getSubContext(repo), options, records, monitor);

			IStatus statusOpFailed = records.getFailedOperationStatus();
			// A single OK pass stops the merged failures from being set as the result at the end.
			if (statusOpFailed.isOK()) {
				// at least one succeeded
				hadSuccess = true;
			}

			// A cancel ends the loop at once and is reported as the failed status.
			if (statusOpFailed.matches(IStatus.CANCEL)) {
				statusFailed.merge(statusOpFailed);
				artifactArgs.setFailedOperationStatus(statusOpFailed);
				return;
			}
			if (statusOpFailed.matches(IStatus.ERROR)) {
				statusFailed.merge(statusOpFailed);
			}

			// The records left for the next member; iter.hasNext() tells the helper whether
			// another member remains, and an empty result means all records are done.
			IMultiArtifactOperationArguments outstandingRecords = MultiArtifactOperationUtil.returnOutstanding(
					diskOperation.getOperation(), records, iter.hasNext());
			if (outstandingRecords.getRecords().isEmpty()) {
				return;
			}
			records = outstandingRecords;
		}

		// Example: two members both fail with errors, so statusFailed holds both and becomes the
		// failed status; if the second had succeeded, nothing would be set.
		if (!hadSuccess && !statusFailed.isOK()) {
			artifactArgs.setFailedOperationStatus(statusFailed);
		}
	}

	private void doExecuteSimpleSourceRepo(IArtifactSession session, IArtifactGet simpleSourceRepo,
			IVolumeAccessByDisk.IDiskOperation diskOperation, IMultiArtifactOperationArguments artifactArgs,
			MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		IRepository repo = simpleSourceRepo.getRepository();
		// A plain repository uses the disk directly and passes null for two of the arguments; only
		// CANCEL and ERROR results change the arguments.
		IStatus status = diskOperation.useDisk(session, repo, null, null, artifactArgs, options, monitor);
		if (status.matches(IStatus.CANCEL)) {
			artifactArgs.setCanceled();
		} else if (status.matches(IStatus.ERROR)) {
			artifactArgs.setFailedOperationStatus(status);
		}
	}

	/**
	 * This method does the core work of:
	 * <ul>
	 * <li>processing the source repository, which may be no more than a simple
	 * location or a repository group</li>
	 * <li>using volume access by disk when the source repository supports
	 * it</li>
	 * <li>doing the work</li>
	 * </ul>
	 * 
	 * @param session
	 * @param diskOperation
	 * @param target
	 * @param args
	 * @param options
	 * @param monitor
	 */
	protected void doExecuteDiskOperation(IArtifactSession session, IVolumeAccessByDisk.IDiskOperation diskOperation,
			IArtifactOperation.IOperationContext target, IMultiArtifactOperationArguments args,
			MultiArtifactOperationOptions options, IProgressMonitor monitor) {

		IRepository source = diskOperation.getSourceRepo(target);

		if (source instanceof IRepositoryGroup) {
			IRepositoryGroup sourceGroup = (IRepositoryGroup) source;
			doExecuteGroupSourceRepo(session, sourceGroup, diskOperation, args, options, monitor);
		} else {
			// RepoAs returns null when the source lacks volume access by disk, which sends the
			// work to the IArtifactGet path.
			IVolumeAccessByDisk volumeGet = RepoAs.IVolumeAccessByDisk(source);
			if (volumeGet != null) {
				volumeGet.useArtifactLocatorsInOrder(session, diskOperation, args, options, monitor);
			} else {
				IArtifactGet simpleSourceRepo = RepoAs.IArtifactGet(source);
				doExecuteSimpleSourceRepo(session, simpleSourceRepo, diskOperation, args, options, monitor);
			}
		}
	}
}
