/*
 * Holds the state of one artifact operation: its input and result, an append-only list of
 * statuses, a cancel flag and a failure status. The status methods synchronize on the record, so
 * several threads can append to and read the history. The input, result, cancel flag and failure
 * status are plain fields with no locking. getTotalStatus reduces the history to the statuses set
 * since the last re-request.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperationSingle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The record of one artifact operation: its input, its result and the history of the statuses
 * set on it. Until a status is set, the last status is
 * {@link IArtifactOperation#STATUS_OK_REQUESTED}.
 */
public class ArtifactRecord implements IArtifactOperationSingle.ISingleArtifactOperationArguments,
		IArtifactOperation.IArtifactOperationHistory {

	private IArtifactOperation.IArtifactOperationInput input;
	private IArtifactOperation.IArtifactOperationResult result;
	/**
	 * Capacity two because a record usually holds few statuses; the code here only appends entries
	 * and never removes them.
	 */
	private final List<IStatus> history = new ArrayList<IStatus>(2);
	private boolean canceled;
	/**
	 * Starts as OK, meaning no operation has failed until a status is set.
	 */
	private IStatus failedOperationStatus = Status.OK_STATUS;

	public ArtifactRecord() {
	}

	public ArtifactRecord(IArtifactOperation.IArtifactOperationInput input) {
		this.input = input;
	}

	public IArtifactOperation.IArtifactOperationInput getInput() {
		return input;
	}

	/**
	 * @param input the input of the operation on this record
	 */
	public void setInput(IArtifactOperation.IArtifactOperationInput input) {
		this.input = input;
	}

	public IArtifactOperation.IArtifactOperationResult getResult() {
		return result;
	}

	public void setResult(IArtifactOperation.IArtifactOperationResult result) {
		this.result = result;
	}

	public IArtifactOperation.IArtifactOperationHistory getHistory() {
		return this;
	}

	public synchronized int getHistoryCount() {
		return history.size();
	}

	public synchronized IStatus getHistoryStatus(int index) {
		return history.get(index);
	}

	public synchronized IStatus getLastStatus() {
		if (history.isEmpty())
			return IArtifactOperation.STATUS_OK_REQUESTED;
		return history.get(history.size() - 1);
	}

	/**
	 * A record requested again (its status set to {@link IArtifactOperation#STATUS_OK_REQUESTED})
	 * starts a new attempt: only the statuses of the last attempt count.
	 * 
	 * @return the only status of the last attempt, or a multi-status of its statuses, or
	 *         {@link IArtifactOperation#STATUS_OK_REQUESTED} if none was set
	 */
	public synchronized IStatus getTotalStatus() {
		// lastIndexOf finds the latest re-request marker by equals; when there is none it yields
		// -1, so start becomes 0 and the whole history counts. Example: the history [OK_REQUESTED,
		// A, OK_REQUESTED, B, C] gives start 3 and the attempt [B, C].
		int start = history.lastIndexOf(IArtifactOperation.STATUS_OK_REQUESTED) + 1;
		// subList is a view of the history, so it is read only while the lock is held.
		List<IStatus> attempt = history.subList(start, history.size());
		if (attempt.isEmpty())
			return IArtifactOperation.STATUS_OK_REQUESTED;
		if (attempt.size() == 1)
			return attempt.get(0);
		// The multi-status takes its plug-in, code, message and exception from the newest status.
		// It then merges each status of the attempt, which raises its severity to the worst one
		// merged.
		IStatus last = getLastStatus();
		MultiStatus ms = new MultiStatus(last.getPlugin(), last.getCode(), last.getMessage(), last.getException());
		for (IStatus status : attempt) {
			ms.merge(status);
		}
		return ms;
	}

	/**
	 * Adds the status to the history and logs it when it is not OK.
	 */
	public void setHistoryStatus(ILog logger, IStatus status) {
		// Only the append holds the lock; logging runs outside it, so a slow logger does not block
		// readers of the history.
		synchronized (this) {
			history.add(status);
		}
		// OK statuses are recorded but not logged; with a null logger, every status is recorded
		// and none is logged.
		if (logger != null && !status.isOK()) {
			logger.log(status);
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled() {
		canceled = true;
	}

	public IStatus getFailedOperationStatus() {
		return failedOperationStatus;
	}

	public void setFailedOperationStatus(IStatus status) {
		this.failedOperationStatus = status;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" for a record that has no input.
		return String.valueOf(input) + ": " + getLastStatus(); //$NON-NLS-1$
	}
}
