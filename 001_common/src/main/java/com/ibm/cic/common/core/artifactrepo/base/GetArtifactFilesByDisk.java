package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractDiskOperation;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Iterator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Get Files By Disk
 */
public class GetArtifactFilesByDisk extends ArtifactsByDiskOperation {

	/** 
	 * Constructor for GetArtifactFilesByDisk.
	 */
	protected GetArtifactFilesByDisk() {
		super(true);
	}

	/**
	 * The shared instance is private; callers reach it through getArtifactFiles.
	 */
	private final static IArtifactOperationMultiple INSTANCE = new GetArtifactFilesByDisk();

	/**
	 * @see com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationMultiple#createArguments()
	 */
	@Override
	public IMultiArtifactOperationArguments createArguments() {
		// Reuses the argument type from GetArtifactFiles, so the same duplicate key and path
		// filtering applies when files are fetched disk by disk.
		return new GetArtifactFiles.GetFilesArguments();
	}

	/**
	 * @param repo
	 * @return the operation context
	 */
	private static IOperationContext createOperationTarget(IReadArtifactRepo repo) {
		return new GetArtifactFiles.GetContext(repo);
	}

	/**
	 * Execute this operation - with some parms matching that of the external call.
	 * @param repo
	 * @param session
	 * @param args
	 * @param monitor
	 */
	public static void getArtifactFiles(IReadArtifactRepo repo, IArtifactSession session, IMultiArtifactOperationArguments args,
			IProgressMonitor monitor) {
		// Break-on-error options make the first hard error on a disk stop the processing of that
		// disk.
		INSTANCE.execute(session, createOperationTarget(repo), MultiArtifactOperationOptions.newBreakOnErrorOptions(),
				args, monitor);
	}

	/*
	 * The disk operation that gets the artifact files found on each disk.
	 */
	private static class GetArtifactFilesDiskOperation extends AbstractDiskOperation
			implements IVolumeAccessByDisk.IDiskOperation {

		private final IMultiArtifactOperationArguments args;

		GetArtifactFilesDiskOperation(IMultiArtifactOperationArguments args) {
			// Binds the disk operation to the shared instance rather than to the operation that
			// created it.
			super(INSTANCE);
			this.args = args;
		}

		@Override
		public IArtifact getArtifact(IArtifactOperationRecord record) {
			final IArtifactOperationInput input = record.getInput();
			if (input instanceof GetArtifactFiles.GetFilesInput) {
				final GetArtifactFiles.GetFilesInput getInput = (GetArtifactFiles.GetFilesInput) input;
				final IArtifact artifact = getInput.getArtifact();
				return artifact;
			}
			return null;
		}

		@Override
		public IStatus useDisk(IArtifactSession session, IRepository repo, IVolumeAccessByDisk.IDisk disk,
				IVolumeAccessByDisk.IDiskSetDisks allUsedDisks, IMultiArtifactOperationArguments diskArgs,
				MultiArtifactOperationOptions options, IProgressMonitor monitor) {

			// Splits this disk's progress into one part per record, e.g. 4 records give each fetch
			// a quarter of the disk's share.
			SplitProgressMonitor spm = new SplitProgressMonitor(monitor, diskArgs.getRecordCount());
			try {
				Iterator<IArtifactOperationRecord> records = diskArgs.getRecords().iterator();
				while (records.hasNext()) {
					final IArtifactOperationRecord record = records.next();

					// The cast assumes every record holds a GetFilesInput, which GetFilesArguments
					// enforces when records are added.
					final GetArtifactFiles.GetFilesInput fileInput = (GetArtifactFiles.GetFilesInput) record
							.getInput();
					final IArtifact artifact = fileInput.getArtifact();
					final IPath destination = fileInput.getDestination();
					IStatus status = RepoAs.IArtifactGet(repo).getArtifactFile(session, artifact, destination, spm
							.next());

					// Missing content is recorded and skipped whatever the options are, matching
					// GetArtifactFiles.
					if (StatusCodes.isContentNotFound(status)) {
						record.getHistory().setHistoryStatus(session, status);
						continue;
					} else if (status.matches(IStatus.CANCEL)) {
						// save the failure status in the operation arguments
						this.args.setFailedOperationStatus(status);
						return status;
					} else if (!options.getContinueOnError() && status.matches(IStatus.ERROR)) {
						record.getHistory().setHistoryStatus(session, status);
						// Returns OK rather than the error, so the failure is reported through the
						// record's history and not as a disk-level failure.
						return Status.OK_STATUS; // stop here, the error stays in the record history
					}
					record.getHistory().setHistoryStatus(session, status);
				}
				return Status.OK_STATUS;
			} finally {
				spm.done();
			}
		}

		@Override
		public CicMultiStatus getMultiStatus() {
			final String msg = Messages.get_artifact_files_failed_multistatus;
			// The code 3 is the multi-status code used for get-file failures across disks.
			CicMultiStatus statusFailed = Statuses.ST.createMultiStatus(3, msg);
			return statusFailed;
		}

		@Override
		public IRepository getSourceRepo(IOperationContext ctxt) {
			// The cast assumes the repository in the context also implements IRepository.
			return (IRepository) ((GetArtifactFiles.GetContext) ctxt).getRepo();
		}

		@Override
		public IOperationContext getSubContext(IRepository repo) {
			return new GetArtifactFiles.GetContext(repo);
		}

	}

	/**
	 * Perform an synchronous operation to get a collection of files for artifacts on disks.
	 * 
	 * @param session
	 *            obeys session interface
	 * @param target
	 *            specifies target repository
	 * @param args
	 *            arguments specif a list of artifacts to get files. Each input
	 *            is a GetArtifactFiles.GetFilesInput instance, consisting of an
	 *            IArtifact and a destination IPath. In addition, GetArtifactFiles
	 *            .GetFilesArguments will override addInput to assure that a duplicate artifact request doesn't get sent multiple times.
	 * @param options
	 *            options for this operations
	 * @param monitor
	 *            monitor of progress
	 * @throws IllegalArgumentException
	 *             if given target is not a GetContext or has no repository
	 */
	@Override
	protected void doExecute(IArtifactSession session, IOperationContext target, IMultiArtifactOperationArguments args,
			MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		// The same preconditions as GetArtifactFiles: the target must be a GetContext with a
		// non-null repository.
		if (!(target instanceof GetArtifactFiles.GetContext)) {
			throw new IllegalArgumentException();
		}
		final GetArtifactFiles.GetContext getTarget = (GetArtifactFiles.GetContext) target;
		final IReadArtifactRepo repo = getTarget.getRepo();
		if (repo == null) {
			throw new IllegalArgumentException();
		}
		final IVolumeAccessByDisk.IDiskOperation diskOperation = new GetArtifactFilesDiskOperation(args);
		super.doExecuteDiskOperation(session, diskOperation, target, args, options, monitor);
	}
}
