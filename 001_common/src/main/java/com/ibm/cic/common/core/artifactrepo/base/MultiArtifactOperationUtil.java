/*
 * Builds the follow-up request of a multi-record operation tried on one source. Records that
 * neither succeeded nor were canceled are reset to requested and gathered into fresh arguments for
 * the next source.
 */
package com.ibm.cic.common.core.artifactrepo.base;

import org.eclipse.core.runtime.IStatus;

/**
 * Helpers for operations on several artifact records.
 */
public class MultiArtifactOperationUtil {

	/**
	 * @param operation the operation done on the records
	 * @param args its arguments
	 * @param more whether another source follows that may still do the outstanding records
	 * @return new arguments holding the records that were not done successfully (other than
	 *         canceled ones), requested again so that another source can do them: with no more
	 *         source, none
	 */
	public static IMultiArtifactOperationArguments returnOutstanding(IArtifactOperationMultiple operation,
			IMultiArtifactOperationArguments args, boolean more) {
		// The arguments are always freshly made by the operation, so even an empty result has the
		// operation's own type. They are returned empty when no source follows or the whole
		// operation was canceled.
		IMultiArtifactOperationArguments outstanding = operation.createArguments();
		if (!more || args.isCanceled()) {
			return outstanding;
		}
		for (IArtifactOperation.IArtifactOperationRecord record : args.getRecords()) {
			IStatus status = record.getLastStatus();
			if (status.matches(IStatus.CANCEL)) {
				continue;
			}
			if (!ArtifactOperationUtil.isSuccessRecord(record)) {
				// Resetting the status to requested lets the next source treat the record as not
				// yet done.
				record.getHistory().setHistoryStatus(null, IArtifactOperation.STATUS_OK_REQUESTED);
				outstanding.addRecord(record);
			}
		}
		return outstanding;
	}
}
