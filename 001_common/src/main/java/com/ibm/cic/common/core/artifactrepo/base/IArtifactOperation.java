package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.utils.Statuses;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * Supports an operation that supports bulk processing of IArtifact instances.
 *  
 */
public interface IArtifactOperation {

	/**
	 * Represents options for controlling an operation. An instance of this
	 * interface represents one set of options.
	 */
	interface IArtifactOperationOptions {
	}

	/**
	 * Represents arguments for an artifact operation.
	 */
	interface IArtifactOperationArguments {
		/**
		 * @return true if the operation should be cancelled
		 */
		boolean isCanceled();

		/**
		 * Cause the operation to be cancelled
		 */
		void setCanceled();

		/**
		 * @return the status of a failing operation
		 */
		IStatus getFailedOperationStatus();
		
		/**
		 * Lets a disk operation store a failing status, such as a cancel, so it outlives the
		 * per-disk processing.
		 */
		void setFailedOperationStatus(IStatus status);
	}

	/**
	 * Represents history of artifact operations.
	 */
	interface IArtifactOperationHistory {
		/**
		 * @return the number of steps in this history
		 */
		int getHistoryCount();

		/**
		 * Get the last step of this history.
		 * 
		 * @return a status instance
		 */
		IStatus getLastStatus();

		/**
		 * Get the history status corresponding to the given step.
		 * 
		 * @param index
		 *            the number of step for the process
		 * @return a status instance
		 */
		IStatus getHistoryStatus(int index);

		/**
		 * Compute a cumulative status of this operation record's history.
		 * 
		 * @return cumulative status
		 */
		IStatus getTotalStatus();

		/**
		 * update the history record with the specified operation status
		 * @param logger
		 * 
		 * @param status
		 */
		void setHistoryStatus(ILog logger, IStatus status);
	}

	/**
	 * Represents the input, result and history of one item of an artifact operation.
	 */
	interface IArtifactOperationRecord {
		/**
		 * Return the specific operation input for this operation.
		 * 
		 * @return an input for this operation
		 */
		IArtifactOperationInput getInput();

		/**
		 * Represents the result of the operation as specified by this record.
		 * 
		 * @return result of this record
		 */
		IArtifactOperationResult getResult();

		/**
		 * Assign the result of the operation as specified by this record.
		 * 
		 * @param result of this record
		 */
		void setResult(IArtifactOperationResult result);

		/**
		 * The history of states of this operation input and results.
		 * 
		 * @return operation history
		 */
		IArtifactOperationHistory getHistory();

		/**
		 * The last status from the operation (if any).
		 * 
		 * @return status
		 */
		IStatus getLastStatus();

		/**
		 * Compute a cumulative status of this operation.
		 * 
		 * @return status
		 */
		IStatus getTotalStatus();
	}

	/**
	 * Input specific for an artifact operation.
	 */
	interface IArtifactOperationInput {
	}

	/**
	 * Specific result for an artifact operation
	 */
	interface IArtifactOperationResult {
	}

	/**
	 * Represents an optional processing context for a artifact operation. An
	 * instance of this interface represents one occurrence of this context.
	 */
	interface IOperationContext {
		/**
		 * Release resources.
		 */
		void release();

	}

	/**
	 * Provides common aspects for an operation context.
	 */
	abstract class AbstractOperationContext implements IOperationContext {
		/**
		 * Protected so that only operation-specific contexts can be created.
		 */
		protected AbstractOperationContext() {
			// do nothing
		}

	}

	/**
	 * Shared status marking a record as requested but not yet processed.
	 */
	final static IStatus STATUS_OK_REQUESTED = new Status(IStatus.OK, Statuses.pluginId, 0, "OperationRequested", null); //$NON-NLS-1$
}
