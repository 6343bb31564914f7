package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.repository.StatusCodes;

import org.eclipse.core.runtime.IStatus;

public class ArtifactOperationUtil {

	/**
	 * @param record
	 * @return false if the last status of the record is an error or cancel,
	 *         is still the requested status, or reports content not found;
	 *         true otherwise
	 */
	public static boolean isSuccessRecord(IArtifactOperation.IArtifactOperationRecord record) {
		IStatus status = record.getLastStatus();
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			return false;
		}
		// Compared by identity: a record whose status is still that exact requested object was
		// never processed.
		if (status == IArtifactOperation.STATUS_OK_REQUESTED) {
			return false;
		}
		if (StatusCodes.isContentNotFound(status)) {
			return false;
		}
		return true;
	}

}
