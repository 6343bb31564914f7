/*
 * Groups the callback interfaces through which a resumable download reports its progress.
 * ITransferProgress covers each transfer: beginTransfer may run more than once, when a new stream
 * is opened or when the download resumes. IMonitorRestart signals that the total progress starts
 * over. IVerificationProgress reports checking of the downloaded data and, through IHasIsCanceled,
 * lets the reporter ask whether to stop. IResumableDownloadProgress joins all three and adds the
 * start and end of the whole operation, so one listener receives every event, with download and
 * verification sizes in the same units.
 */
package com.ibm.cic.common.downloads;

/**
 * Has no fields or methods of its own; it only serves as a namespace, so implementers refer to its
 * nested interfaces such as ResumableDownloadProgress.IResumableDownloadProgress.
 */
public class ResumableDownloadProgress {
	/** 
	 * For subtypes to indicate when they will reset the operation.
	 */
	public interface IMonitorRestart {
		/** called when the total progress is to be reset */
		public void notifyRestart();
	}
	/**
	 * Separates some common functionality of IVerificationProgress and 
	 * IResumableDownloadProgress.
	 */
	public interface ITransferProgress {
		/** 
		 * This is called as if it were a new transfer, either because a new stream is
		 * about to be opened or because we are resuming.
		 * @param sizeToTransfer Number of bytes to be transferred
		 */
		public void beginTransfer(long sizeToTransfer);
		/**
		 * Called during the transmission of the bytes.
		 * @param percent Percentage complete. If -1, then indeterminate.
		 * @param bytesSent Number of bytes already sent, including past calls to beginTransfer() and any overlapping.
		 * @param totalSize Total number of bytes to send for the complete operation. If -1, then indeterminate.
		 * @param bytesPerSecond While waiting, could be zero.
		 * @param bytesPerLastSecond While waiting, could be zero.
		 */
		public void updateTransfer(int percent, long bytesSent, long totalSize,
				long bytesPerSecond, long bytesPerLastSecond);
		/**
		 * Marks the end of the transfer. Here the transfer client may handle
		 * the verification or proceed to another item.
		 */
		public void endTransfer();
		
	}
	/** 
	 * Use for measuring the progress of verification.
	 * Progress of download size and verification size must be in the same units.
	 *
	 */
	public interface IVerificationProgress extends IHasIsCanceled {
		/**
		 * Called when verification starts.
		 */
		public void beginVerification();
		/**
		 * Updates indication of how much has been verified.
		 * @param percentDone of verification, -1 indicates indeterminate.
		 */
		public void updateVerificationProgress(int percentDone);
		/** called when verification is complete */
		public void endVerification();
		
	}
	/**
	 * Progress of a resumable download, covering transfer, restart and verification.
	 */
	public interface IResumableDownloadProgress extends ITransferProgress, IMonitorRestart, IVerificationProgress {
		/**
		 * Starts the whole operation.
		 * @param totalSize Largest size expected (largest of transferring or verifying).
		 * @param sizeToDownload Resumable size only prior to verification. 
		 * @param willVerify will verify before finishing
		 */
		public void startResumeableDownload(long totalSize, long sizeToDownload, boolean willVerify);
		/**
		 * Called when the process is complete, whether the transfer and verification
		 * are complete or aborted (canceled or errored).
		 */
		public void endResumeableDownload();
		
	}
	
}
