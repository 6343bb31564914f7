/*
 * Runs an artifact operation on one repository in two parts chosen by the option flags: flag 1
 * processes the records in order, and flag 2 updates the table of contents. Before the records, it
 * checks that the repository has a table and adapts to IArtifactTocUpdate; if so, it adds a
 * MarkUpdateTocInput record, which the rest of the code treats as the last record. In a finally
 * block, the successful records before that one supply artifacts for a single table update, whose
 * status goes into the last record's history. onAfterExecute and monitor.done always run.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactTocUpdate;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * An operation changing the artifacts of a repository record by record (option flag 1), then
 * updating its table of contents once for all records done successfully (option flag 2). The
 * status of the table of contents update is kept on a last record with a
 * {@link MarkUpdateTocInput}.
 */
public abstract class AbstractModifyArtifactsAndUpdateToc extends ArtifactOperationMultiple {

	/**
	 * The repository the operation changes.
	 */
	public static class Context extends IArtifactOperation.AbstractOperationContext {
		private final IReadArtifactRepo repo;

		public Context(IReadArtifactRepo repo) {
			this.repo = repo;
		}

		public IReadArtifactRepo getRepo() {
			return repo;
		}

		public void release() {
			// nothing held
		}
	}

	/**
	 * The input of the record keeping the status of the table of contents update.
	 */
	public static class MarkUpdateTocInput implements IArtifactOperation.IArtifactOperationInput {
		public MarkUpdateTocInput() {
		}

		@Override
		public String toString() {
			// This fixed text is what the table-update record shows as its input.
			return "updateToc"; //$NON-NLS-1$
		}
	}

	protected AbstractModifyArtifactsAndUpdateToc(boolean supportsSuspendResume) {
		super(supportsSuspendResume);
	}

	/**
	 * @param repo
	 * @return the context of an operation on the repository
	 */
	public static IArtifactOperation.IOperationContext createOperationTarget(IReadArtifactRepo repo) {
		// doExecute accepts only this Context type and throws IllegalArgumentException for any
		// other.
		return new Context(repo);
	}

	/**
	 * Does one record.
	 * 
	 * @return true if the record was processed
	 */
	protected abstract boolean doSingleRecord(Context context, IReadArtifactRepo repo, IArtifactSession session,
			SingleArtifactOperationOptions options, IArtifactOperation.IArtifactOperationRecord record,
			IProgressMonitor monitor);

	/**
	 * @return true if the record counts for the table of contents update
	 */
	public abstract boolean isSuccessRecord(IArtifactOperation.IArtifactOperationRecord record);

	protected abstract IStatus doUpdateToc(IArtifactTocUpdate tocUpdate, IArtifactSession session, IArtifact[] artifacts,
			IProgressMonitor monitor);

	/**
	 * @return the artifact entered in the table of contents for a record done successfully
	 */
	protected abstract IArtifact getArtifactForToc(IArtifactOperation.IArtifactOperationRecord record);

	/**
	 * Called before any record is done.
	 * 
	 * @return given back to {@link #onAfterExecute}
	 * @throws CoreException to stop the operation
	 */
	protected Object onBeforeExecute(IArtifactSession session, IReadArtifactRepo repo,
			MultiArtifactOperationOptions options) throws CoreException {
		// The default null is handed back unchanged to onAfterExecute.
		return null;
	}

	/**
	 * Called after the operation, whatever its outcome.
	 */
	protected void onAfterExecute(IArtifactSession session, IReadArtifactRepo repo,
			MultiArtifactOperationOptions options, Object onBeforeObject) {
		// nothing by default
	}

	/**
	 * Does the records one after the other, stopping at the first error unless the options go on
	 * after errors, and at a cancel.
	 */
	protected void updateFiles(IArtifactSession session, Context context, IMultiArtifactOperationArguments multiArgs,
			MultiArtifactOperationOptions options, IReadArtifactRepo repo, IProgressMonitor monitor) {
		for (IArtifactOperation.IArtifactOperationRecord record : multiArgs.getRecords()) {
			// Records not at STATUS_OK_REQUESTED are skipped without events; this compares
			// references, so a record must hold that very status object.
			if (record.getLastStatus() != IArtifactOperation.STATUS_OK_REQUESTED) {
				continue;
			}
			// Cancellation is checked before each record, on the arguments or the monitor, and is
			// recorded on the arguments before returning.
			if (multiArgs.isCanceled() || monitor.isCanceled()) {
				multiArgs.setCanceled();
				return;
			}
			// The forwarding listener tells every added listener before and after each record.
			MultiArtifactOperationOptions.ProcessRecordListener fire = options.getFireEvents();
			fire.onBeforeRecord(options, record);
			// Each record gets a sub-monitor of zero ticks, so record work adds nothing to the
			// overall progress count.
			boolean performed = doSingleRecord(context, repo, session, options.getSingleArtifactOptions(), record,
					new SubProgressMonitor(monitor, 0));
			fire.onProcessedRecord(options, multiArgs, record, performed);
			// Statuses are judged only for records that were processed.
			if (performed) {
				IStatus status = record.getLastStatus();
				// A cancel status on the record stops the loop and marks the whole operation
				// canceled.
				if (status.matches(IStatus.CANCEL)) {
					multiArgs.setCanceled();
					return;
				}
				// An error stops the loop only if the subclass does not count the record as a
				// success and continueOnError is off, e.g. with continueOnError off, an error on
				// the second of five records leaves the last three unprocessed.
				if (status.matches(IStatus.ERROR) && !isSuccessRecord(record) && !options.getContinueOnError()) {
					return;
				}
			}
		}
	}

	@Override
	protected void doExecute(IArtifactSession session, IArtifactOperation.IOperationContext target,
			IMultiArtifactOperationArguments multiArgs, MultiArtifactOperationOptions options, IProgressMonitor monitor) {
		if (!(target instanceof Context)) {
			// The context must be a Context made for a repository, and its repository must not be
			// null.
			throw new IllegalArgumentException();
		}
		Context context = (Context) target;
		IReadArtifactRepo repo = context.getRepo();
		if (repo == null) {
			throw new IllegalArgumentException();
		}
		// Set only when the marker record was added, so the finally block never reads a marker
		// that was not added.
		boolean needsTocUpdate = false;
		Object onBeforeObj = null;
		try {
			try {
				// A CoreException here ends the operation with its status before any record is
				// done, but the finally block still calls onAfterExecute, with a null object.
				onBeforeObj = onBeforeExecute(session, repo, options);
			} catch (CoreException e) {
				multiArgs.setFailedOperationStatus(e.getStatus());
				return;
			}
			// Flag 2 is OperationFlags.TOC.
			if (options.getOperationFlags().matches(2)) {
				try {
					// The adapter lookup is repeated in the finally block, where its result is
					// used without a null check.
					if (repo.hasArtifactToc(session, new SubProgressMonitor(monitor, 0))
							&& repo.getAdapter(IArtifactTocUpdate.class) != null) {
						// The finally block takes the last record as this marker and leaves it out
						// of the artifacts.
						multiArgs.addInput(new MarkUpdateTocInput());
						needsTocUpdate = true;
					}
				} catch (CoreException e) {
					// Failing to learn whether a table exists fails the whole operation, and no
					// record is processed.
					multiArgs.setFailedOperationStatus(e.getStatus());
					return;
				}
			}
			// Flag 1 is OperationFlags.FILES; with only flag 2 set, no record is processed, yet
			// the table is still updated from records that isSuccessRecord already accepts.
			if (options.getOperationFlags().matches(1)) {
				updateFiles(session, context, multiArgs, options, repo, monitor);
			}
		} finally {
			try {
				// Runs even when record processing stops early or throws, so the table gets
				// whatever succeeded.
				if (needsTocUpdate) {
					// With three records plus the marker, n is 4: records 0 to 2 are checked and
					// record 3 keeps the table status.
					int n = multiArgs.getRecordCount();
					IArtifactOperation.IArtifactOperationRecord tocRecord = multiArgs.getRecord(n - 1);
					List<IArtifact> artifacts = new ArrayList<IArtifact>(n);
					// The loop stops before n - 1, so the marker record is never offered as an
					// artifact.
					for (int i = 0; i < n - 1; i++) {
						IArtifactOperation.IArtifactOperationRecord record = multiArgs.getRecord(i);
						if (isSuccessRecord(record)) {
							IArtifact artifact = getArtifactForToc(record);
							// Records whose table artifact is null are left out of the update.
							if (artifact != null) {
								artifacts.add(artifact);
							}
						}
					}
					IArtifactTocUpdate tocUpdate = repo.getAdapter(IArtifactTocUpdate.class);
					// Called even when the array is empty, e.g. when no record succeeded.
					IStatus status = doUpdateToc(tocUpdate, session, artifacts.toArray(new IArtifact[artifacts.size()]),
							new SubProgressMonitor(monitor, 0));
					// The table update's status goes into the marker record's history through the
					// session.
					tocRecord.getHistory().setHistoryStatus(session, status);
				}
			} finally {
				// Runs even if the table update throws, and the monitor is closed after it.
				onAfterExecute(session, repo, options, onBeforeObj);
				monitor.done();
			}
		}
	}
}
