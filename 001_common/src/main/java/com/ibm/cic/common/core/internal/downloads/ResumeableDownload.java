/*
 * Downloads content with retries. doRetrieveFile registers summary and live status listeners on
 * ResumableDownloadEvents and fires a begin event. It then passes an IBytesRetriever, wrapped in a
 * RetriableDownload, to DownloadRetry.retry, which calls retrieve again and again until a
 * Retrieved reports done or the retry policy stops. ResumeableBytesRetriever works on a validated
 * download and retries digest mismatches up to twice; NonResumeableBytesRetriever forgets its
 * download on a final failure. Progress turns transfer-monitor callbacks into
 * ResumableProgressEvents, and ProgressFormatListener turns those events into ticks and subtask
 * text on an IProgressMonitor of 100 ticks. The result is wrapped with the summary status, and the
 * listeners are removed in a finally block.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.artifactrepo.impl.AbstractContentLocator;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDebugOptions;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadInProgressManager;
import com.ibm.cic.common.downloads.DownloadLiveSupplementaryReporter;
import com.ibm.cic.common.downloads.DownloadRetry;
import com.ibm.cic.common.downloads.DownloadRetryLevel;
import com.ibm.cic.common.downloads.DownloadUI;
import com.ibm.cic.common.downloads.DownloadedFile;
import com.ibm.cic.common.downloads.IDownloadIncomplete;
import com.ibm.cic.common.downloads.IDownloadUI;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.IResumableDownloadEventListener;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.ResumableProgressEvents;
import com.ibm.cic.common.downloads.TransferMonitor;
import com.ibm.cic.common.logging.ExceptionUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ResumeableDownload {

	/**
	 * When this trace is enabled, updateVerificationProgress sleeps 100 ms after each new
	 * percentage message.
	 */
	public static final CicCommonCoreTrace debugProgressVerification = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(), CicCommonCoreDebugOptions.DEBUG_PROGRESS_VERIFICATION);
	public static final Logger log = Logger.getLogger(ResumeableDownload.class, ComIbmCicCommonCorePlugin.getDefault());
	
	/**
	 * Outcome of one retrieve attempt; done tells the retry loop to stop, and readTotalBytes tells
	 * it whether the attempt made progress.
	 */
	static public class Retrieved {
		private boolean done;
		final private IDownloadedFile dlFile;
		/**
		 * May be null, in which case getTotalStatus falls back to the downloaded file's own
		 * status.
		 */
		private ICicStatus totalStatus;
		/**
		 * Bytes read in this attempt only; RetriableDownload.lastCallMadeProgress treats any value
		 * above zero as progress.
		 */
		private long readTotalBytes;
		
		public Retrieved(IDownloadedFile result, ICicStatus totalStatus, boolean done) {
			// Records zero bytes read, so an attempt built this way counts as having made no
			// progress.
			this(result, totalStatus, done, 0);
		}
		
		public Retrieved(IDownloadedFile result, ICicStatus totalStatus, boolean done, long readTotalBytes) {
			this.done = done;
			this.dlFile = result;
			this.totalStatus = totalStatus;
			this.readTotalBytes = readTotalBytes;
		}
		
		public boolean isDone() {
			return done;
		}

		public void setDone(boolean done) {
			this.done = done;
		}

		public long getReadTotalBytes() {
			return readTotalBytes;
		}

		public void setReadTotalBytes(long retrieved) {
			this.readTotalBytes = retrieved;
		}
		
		public IDownloadedFile getResult() {
			return this.dlFile;
		}

		public ICicStatus getTotalStatus() {
			// These can differ: after a digest mismatch the total status is the validation-failed
			// multistatus, while getStatus stays the raw status of the file.
			return totalStatus != null ? totalStatus : getStatus();
		}

		public ICicStatus getStatus() {
			return dlFile.getStatus();
		}
		
		public void setTotalStatus(ICicStatus status) {
			totalStatus = status;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("done="); //$NON-NLS-1$
			sb.append(done);
			sb.append(" readTotalBytes="); //$NON-NLS-1$
			sb.append(readTotalBytes);
			sb.append(" totalStatus="); //$NON-NLS-1$
			sb.append(totalStatus);
			sb.append(" dlFile="); //$NON-NLS-1$
			sb.append(dlFile);
			return sb.toString();
		}
	}
	
	/**
	 * Adds nothing to a local store; each attempt and status becomes an event on
	 * ResumableDownloadEvents.FIRE tagged with the retriever, so registered listeners such as the
	 * summary status in doRetrieveFile collect them.
	 */
	public static class RetrieveHistory implements DownloadRetry.IRetryHistory {
		
		private final IBytesRetriever retriever;
		
		public RetrieveHistory(IBytesRetriever retriever) {
			this.retriever = retriever;
		}
		
		public void addRetrieved(Retrieved retrieved) {
			ResumableDownloadEvents.FIRE.onEvent(new IResumableDownloadEventListener.ResumableDownloadRetrieveEvent(retriever, retrieved));
		}

		public void addStatus(IStatus status) {
			ResumableDownloadEvents.FIRE.onEvent(new IResumableDownloadEventListener.ResumableDownloadStatusEvent(retriever, status));
		}

	}


	public interface IRetrievalHelper {
		ITransferMonitor getTransferPerformance();
		Object getSource();
		boolean isValidationFailed(IStatus status);
		DownloadRetryLevel retryLevel(Exception e);
		boolean isNotFound(IStatus status);

		/**
		 * Retrieve bytes from the source
		 * 
		 * @param download
		 * @param progress - progress to display. May not be <code>null</code>
		 * @param bytesRetrieved - out parameter. Size must be 1. On return, set to the number of bytes actually downloaded. If download completed successfully, it should be the expected number of bytes. 
		 * @return result
		 */
		IDownloadedFile retrieve(DownloadInProgressManager.IDownloadInProgress download, ResumableDownloadProgress.IResumableDownloadProgress progress, long[] bytesRetrieved);
		/**
		 * The resumable retriever uses the returned multistatus as the container for each
		 * digest-validation failure.
		 */
		CicMultiStatus createValidationFailedMultiStatus();
	}
	
	public interface IBytesRetriever {
		
		/**
		 * One attempt; the retry loop keeps calling until the returned Retrieved has done set or
		 * DownloadRetry gives up.
		 */
		Retrieved retrieve(RetrieveHistory history, ResumableDownloadProgress.IResumableDownloadProgress progress);
		
		/**
		 * Called by doRetrieveFileInternal only when the retry loop ends without a done result.
		 */
		void end();
		boolean willVerify();
		IRetrievalHelper getHelper();
		IDownloadedFile getDownloadedFileResult(Retrieved retrieved);
		Object getSource();
	}
	
	/**
	 * Adapts an IBytesRetriever to DownloadRetry's retriable call and keeps the last Retrieved;
	 * the asserted queries require call to have run at least once.
	 */
	static class RetriableDownload implements DownloadRetry.IRetriableCall {
		
		private final IBytesRetriever retriever;
		private final Progress progress;
		private Retrieved retrieved;

		RetriableDownload(IBytesRetriever retriever, Progress progress) {
			this.retriever = retriever; 
			this.progress = progress;
		}
		
		public void call(DownloadRetry.IRetryHistory baseHistory) {
			// The cast relies on the history passed to DownloadRetry.retry being a
			// RetrieveHistory, as doRetrieveFileInternal passes.
			RetrieveHistory history = (RetrieveHistory) baseHistory;
			retrieved = retriever.retrieve(history, progress);
			// Reported after every attempt, so listeners see the attempts in order, including
			// failed ones.
			history.addRetrieved(retrieved);
		}

		public IStatus getLastRetrievalStatus() {
			assert retrieved != null;
			return retrieved.getStatus();
		}

		public boolean hasValidationFailedInTotalStatus() {
			assert retrieved != null;
			// Checks the total status rather than the last file status; for the resumable
			// retriever this is the multistatus built on a digest mismatch.
			boolean validationFailedInTotalStatus = retriever.getHelper().isValidationFailed(retrieved.getTotalStatus());
			return validationFailedInTotalStatus;
		}

		public Object getSource() {
			return retriever.getSource();
		}

		public boolean isCanceled() {
			return progress.isCanceled();
		}

		public boolean isDone() {
			assert retrieved != null;
			return retrieved.isDone();
		}

		public Boolean lastCallMadeProgress() {
			assert retrieved != null;
			// Only the bytes of the last attempt count; a zero-byte attempt reports no progress
			// even if earlier attempts read data.
			if (retrieved.getReadTotalBytes() > 0) {
				return true;
			}
			return false;
		}

		public boolean hasValidationFailed() {
			assert retrieved != null;
			boolean validationFailedLastDownload = retriever.getHelper().isValidationFailed(retrieved.getStatus());
			return validationFailedLastDownload;
		}

		public IDownloadedFile getDownloadedFileResult() {
			assert retrieved != null;
			return retriever.getDownloadedFileResult(retrieved);
		}

		public void onBeforeTryInterrupt() {
			log.debug("Requesting interrupted state. Status of last retrieval {0}.", retrieved.getStatus()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Whether or not the loop finished, the result comes from getDownloadedFileResult, so statuses
	 * and incomplete-download data reach the caller in both cases.
	 */
	private static IDownloadedFile doRetrieveFileInternal(IBytesRetriever retriever, RetrieveHistory history, Progress progress) {
		RetriableDownload retriable = new RetriableDownload(retriever, progress);
		DownloadRetry.retry(history, retriable);
		if (retriable.isDone()) {
			return retriable.getDownloadedFileResult();
		}
		
		//download couldn't be retried. we failed
		retriever.end();
		// For the non-resumable retriever, end has just cleared finalFile, so the returned file
		// carries no location.
		return retriable.getDownloadedFileResult();
	}
	
	/**
	 * Maps resumable progress events onto an IProgressMonitor of 100 ticks and builds the subtask
	 * text; it never reports cancellation itself.
	 */
	public static class ProgressFormatListener implements ResumableDownloadProgress.IResumableDownloadProgress {

		private static final String EMPTY_STRING = ""; //$NON-NLS-1$
		private boolean calledBeginTask = false;
		private final IProgressMonitor monitor;
		/**
		 * Ticks already reported in the current attempt for each phase; notifyRestart withdraws
		 * their sum from the monitor.
		 */
		private int ticksUsedDownload = 0;
		private int ticksUsedVerification = 0;
		private int retryCount = 0;
		/**
		 * Share of the 100 ticks given to transfer and to verification, set in
		 * startResumeableDownload.
		 */
		private int ticksForDownload;
		private int ticksForVerification;
		private long lastVerificationUpdate = 0;
		/**
		 * Starts at -1 so the first verification update that gets past the time check always
		 * writes a message.
		 */
		private int pctVerification = -1;
		private String mainTask = EMPTY_STRING;
		private ProgressMessage progressMessage;
		/**
		 * Bound into every main-task message and into the concurrency warning.
		 */
		private final String hasUserString;
		// records where this listener was created, to report unexpected concurrent downloads
		private final Throwable creatorThrowable;

		public ProgressFormatListener(IProgressMonitor monitor, String hasUserString) {
			this.monitor = monitor;
			this.hasUserString = hasUserString;
			// Captures the stack at construction without throwing, so the warning in
			// updateTransfer can show who created this listener.
			this.creatorThrowable = new Throwable();
		}

		public void startResumeableDownload(long bytesTotal, long bytesToTransfer, boolean willVerify) {
			// The task name is empty; all visible text goes through subTask.
			monitor.beginTask(EMPTY_STRING, 100);
			calledBeginTask = true;
			// Either size unknown (-1) gives both phases zero ticks, so updates move no ticks but
			// messages still appear.
			if (bytesTotal != -1 && bytesToTransfer != -1) {
				if (willVerify) {
					// download gets between 10 and 90 percent of the ticks, verification the rest
					ticksForDownload = (int) (bytesToTransfer * 100 / bytesTotal * 80 / 100 + 10);
					ticksForVerification = 100 - ticksForDownload;
				} else {
					ticksForDownload = 100;
					ticksForVerification = 0;
				}
			} else {
				ticksForDownload = 0;
				ticksForVerification = 0;
			}
		}

		public void endResumeableDownload() {
			// Guard so done is called only after beginTask, and only once per beginTask.
			if (calledBeginTask) {
				monitor.done();
				calledBeginTask = false;
			}
		}

		public void beginTransfer(long bytesToTransfer) {
			// Each transfer counts download ticks from zero again.
			ticksUsedDownload = 0;
			// retryCount rises in notifyRestart, so every transfer after a restart shows the retry
			// message.
			newMainTask(retryCount > 0 ? com.ibm.cic.common.downloads.Messages.ResumeableDownload_task_retry_downloading
					: com.ibm.cic.common.downloads.Messages.ResumeableDownload_task_downloading);
			// A fresh message builder per transfer, seeded with the byte count, formats the rate
			// text.
			progressMessage = new ProgressMessage();
			progressMessage.startTransfer(bytesToTransfer);
		}

		private void newMainTask(String taskKey) {
			mainTask = NLS.bind(taskKey, hasUserString);
			monitor.subTask(mainTask);
		}

		public void endTransfer() {
		}

		public void updateTransfer(int percentDone, long bytesTransferred, long bytesToTransferTotal, long bytesPerSecondTotal, long bytesPerLastSecond) {
			if (calledBeginTask) {
				// Example: 50 percent of 80 download ticks is 40; with 30 already used, worked(10)
				// is sent. Only positive differences are sent.
				int ticks = percentDone * ticksForDownload / 100;
				int work = ticks - ticksUsedDownload;
				if (work > 0) {
					monitor.worked(work);
					ticksUsedDownload += work;
				}
			}
			// No ProgressMessage means an update arrived without beginTransfer on this listener;
			// it warns only when the user option is set and skips the rate message.
			if (progressMessage == null) {
				if (UserOptions.CIC_DOWNLOAD_WARN_ABOUT_UNEXPECTED_CONCURRENCY.isSet()) {
					log.status(Statuses.WARNING.get(creatorThrowable,
							"Unexpected concurrent download initiated by associated stacktrace {0}", //$NON-NLS-1$
							new Object[] { hasUserString }));
				}
				return;
			}
			String curMsg = progressMessage.getRateMessage(percentDone, bytesTransferred, bytesToTransferTotal, bytesPerSecondTotal, bytesPerLastSecond);
			String task = NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownload_task_progress, mainTask, curMsg);
			monitor.subTask(task);
		}

		public void notifyRestart() {
			// Sends the negative sum of both phases' ticks so the monitor drops back before the
			// next attempt.
			monitor.worked(-1 * (ticksUsedDownload + ticksUsedVerification));
			retryCount++;
		}

		public void beginVerification() {
			ticksUsedVerification = 0;
			pctVerification = -1;
			// Starts the one-second window that updateVerificationProgress measures against.
			lastVerificationUpdate = System.currentTimeMillis();
			String task = NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownload_task_progress, mainTask,
					com.ibm.cic.common.downloads.Messages.ResumeableDownload_progress_verification);
			monitor.subTask(task);
		}

		public void endVerification() {
			monitor.subTask(EMPTY_STRING);
		}

		public void updateVerificationProgress(int percent) {
			long curTime = System.currentTimeMillis();
			long elapsed = curTime - lastVerificationUpdate;
			// Elapsed time is measured from the moment set in beginVerification; any update less
			// than 1000 ms after it is dropped.
			if (elapsed < 1000) {
				return;
			}
			if (calledBeginTask) {
				// Example: 50 percent of 20 verification ticks is 10 ticks, less those already
				// used.
				int ticks = percent * ticksForVerification / 100;
				int work = ticks - ticksUsedVerification;
				if (work > 0) {
					monitor.worked(work);
					ticksUsedVerification += work;
				}
			}
			// The subtask text is rebuilt only when the percentage changes.
			if (pctVerification != percent) {
				String percentMsg = NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownload_progress_verification_pct, Integer.toString(percent));
				String task = NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownload_task_progress, mainTask, percentMsg);
				monitor.subTask(task);
				pctVerification = percent;
				if (debugProgressVerification.enabled) {
					// slow down so that the verification progress can be observed
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						ExceptionUtil.debugLogInterruptedException(e);
					}
				}
			}
		}

		public boolean isCanceled() {
			// Cancellation is answered by Progress, from its transfer monitor, not here.
			return false;
		}
	}
	
	/**
	 * The constructor registers a TransferCallback on the ITransferMonitor, and each progress call
	 * is relayed to ResumableProgressEvents.FIRE; endResumeableDownload unregisters it, so it must
	 * run when the download ends.
	 */
	public static class Progress implements ResumableDownloadProgress.IResumableDownloadProgress {

		private final ITransferMonitor transferMonitor;
		private final TransferCallback transferPerformance;
		private final boolean willVerify;
		/**
		 * Transfers started and not yet done; the inner callback reads and changes it.
		 */
		private int count = 0;
		
		class TransferCallback extends TransferMonitor {

			public TransferCallback() {
				super(NullHasIsCanceledMonitor.INSTANCE);
			}

			public void startTransfer(long bytesTotal, long bytesToTransfer) {
				// Only a transfer that starts while none is open fires startResumeableDownload;
				// since done brings count back to zero, a later sequential transfer fires it
				// again.
				if (count == 0) {
					Progress.this.startResumeableDownload(bytesTotal, bytesToTransfer, willVerify);
				}
				Progress.this.beginTransfer(bytesToTransfer);
				count++;
			}

			public void update(int percentDone, long bytesTransferred, long bytesToTransferTotal, long bytesPerSecondTotal, long bytesPerLastSecond) {
				Progress.this.updateTransfer(percentDone, bytesTransferred, bytesToTransferTotal, bytesPerSecondTotal, bytesPerLastSecond);
			}

			public void done() {
				Progress.this.endTransfer();
				count--;
			}

			@Override
			public boolean needsUpdates() {
				// Returning true asks the monitor to deliver update calls to this callback.
				return true;
			}
			
			
		}

		public Progress(ITransferMonitor transferMonitor, boolean willVerify) {
			this.transferMonitor = transferMonitor;
			this.willVerify = willVerify;
			this.transferPerformance = new TransferCallback();
			// Registering in the constructor means transfer callbacks flow as soon as the Progress
			// exists.
			this.transferMonitor.addListener(transferPerformance);
		}

		public void startResumeableDownload(long bytesTotal, long bytesToTransfer, boolean willVerify) {
			ResumableProgressEvents.FIRE.startResumeableDownload(bytesTotal, bytesToTransfer, willVerify);
		}

		public void endResumeableDownload() {
			ResumableProgressEvents.FIRE.endResumeableDownload();
			// Without this removal the callback would stay on the transfer monitor after the
			// download.
			transferMonitor.removeListener(transferPerformance);
		}
		public void beginTransfer(long bytesToTransfer) {
			ResumableProgressEvents.FIRE.beginTransfer(bytesToTransfer);
		}

		public void endTransfer() {
			ResumableProgressEvents.FIRE.endTransfer();
		}
		
		public void updateTransfer(int percentDone, long bytesTransferred, long bytesToTransferTotal, long bytesPerSecondTotal, long bytesPerLastSecond) {
			ResumableProgressEvents.FIRE.updateTransfer(percentDone, bytesTransferred, bytesToTransferTotal, bytesPerSecondTotal, bytesPerLastSecond);
		}

		public void notifyRestart() {
			ResumableProgressEvents.FIRE.notifyRestart();
		}

		public void beginVerification() {
			ResumableProgressEvents.FIRE.beginVerification();
		}

		public void endVerification() {
			ResumableProgressEvents.FIRE.endVerification();
		}

		public void updateVerificationProgress(int percent) {
			ResumableProgressEvents.FIRE.updateVerificationProgress(percent);
		}

		public boolean isCanceled() {
			// Cancellation comes only from the wrapped transfer monitor.
			return transferMonitor.isCanceled();
		}
		
		
	}
	
	/**
	 * @param retriever 
	 * @param progress
	 * @return the downloaded file, with the intermediate and retry statuses reported
	 */
	public static IDownloadedFile doRetrieveFile(IBytesRetriever retriever, Progress progress) {
		
		// The history turns attempts into events; statsListener builds the summary status from
		// them and liveListener receives the same events.
		RetrieveHistory history = new RetrieveHistory(retriever);
		ResumableDownloadSummaryStatus statsListener = new ResumableDownloadSummaryStatus(retriever);
		DownloadLiveSupplementaryReporter dlLiveReporter = new DownloadLiveSupplementaryReporter();
		ResumableDownloadLiveStatus liveListener = new ResumableDownloadLiveStatus(retriever);
		// Both listeners are added before the begin event is fired, so they receive it.
		ResumableDownloadEvents.INSTANCE.addListener(statsListener);
		ResumableDownloadEvents.INSTANCE.addListener(liveListener);
		ResumableDownloadEvents.FIRE.onEvent(new IResumableDownloadEventListener.ResumableDownloadBeginEvent(retriever));
		
		ICicStatus status = null;
		try {
			//this can be long running
			IDownloadedFile dlFile = doRetrieveFileInternal(retriever, history, progress);
			// Read after the retry loop so the status covers the events of every attempt.
			status = statsListener.getStatus();
			// Pairs the downloaded file with the summary status so intermediate and retry statuses
			// reach the caller.
			IDownloadedFile dlFileWithIntermediateAndRetriesReported = new AbstractContentLocator.DownloadedFileWrapper(dlFile, status);
			return dlFileWithIntermediateAndRetriesReported;
		} finally {
			// Removed in finally so the shared event source does not keep this listener after an
			// exception.
			ResumableDownloadEvents.INSTANCE.removeListener(statsListener);
			//keep the log if there is no status, or on an error other than content not found or canceled authentication
			boolean keepIfUsed = status == null || (status.matches(IStatus.ERROR) && !StatusCodes.isContentNotFound(status) && !StatusCodes.isAuthenticationCanceled(status));
			// Always null here; no explanation is passed to the reporter.
			String explanationMsg = null;
			dlLiveReporter.checkLastSupplementaryLogger(log, keepIfUsed, explanationMsg);
			// The live listener stays registered until after the supplementary-log check.
			ResumableDownloadEvents.INSTANCE.removeListener(liveListener);
		}
		
	}

	/**
	 * Works on a validated download through DownloadInProgressManager. Each retrieve sorts the
	 * helper's status into success, digest mismatch, cancel, not found or error; a mismatch swaps
	 * in a new validated download and records the bad copy.
	 */
	public static class ResumeableBytesRetriever implements IBytesRetriever {

		private final DownloadInProgressManager dipm = DownloadInProgressManager.INSTANCE;
		/**
		 * Not final: replaced by a new validated download after each digest mismatch.
		 */
		private DownloadInProgressManager.ValidatedDownload dr;
		private final IRetrievalHelper helper;
		/**
		 * Set only after dipm.completed succeeds; otherwise it keeps its earlier value.
		 */
		private File finalFile;
		private IDownloadIncomplete incompleteDownload;
		/**
		 * DownloadedFile entries for bad copies handed back by the manager on a digest mismatch or
		 * a final error.
		 */
		private final List dlFilesDigestMismatches;
		private int digestMismatchCount;
		/**
		 * Lags digestMismatchCount by one after a mismatch, so the next attempt reports the
		 * restart once.
		 */
		private int digestMismatchReportedCount;
		private final int digestMismatchRetries;
		
		public ResumeableBytesRetriever(IRetrievalHelper helper, DownloadInProgressManager.ValidatedDownload dr) {
			this.helper = helper;
			this.dr = dr;
			dlFilesDigestMismatches = new ArrayList();
			digestMismatchCount = 0;
			digestMismatchReportedCount = 0;
			// With 2, the first mismatch is retried and the second ends the download.
			digestMismatchRetries = 2;
		}
		
		public Object getSource() {
			return helper.getSource();
		}

		public void end() {
			// Runs when the retry loop gives up; marks the download as failed but not done in the
			// manager.
			dipm.failedNotDone(dr);
		}

		public Retrieved retrieve(RetrieveHistory history, ResumableDownloadProgress.IResumableDownloadProgress progress) {
			IDownloadedFile dlFile =  null;
			long totalBytesRetrieved = 0;
			// Holds because the mismatch that makes the count equal to 2 returns done, so no
			// further call follows.
			assert digestMismatchCount < digestMismatchRetries;
			DownloadInProgressManager.State state = dr.getState();
			// Only a download in the INITIAL or PARTIAL state may be retrieved; any other state
			// throws.
			if (!(state == DownloadInProgressManager.State.INITIAL || state == DownloadInProgressManager.State.PARTIAL))
				throw new IllegalStateException();
			
			// Example: after the first mismatch the counts are 1 and 0, so an INFO status with
			// code 1000 is recorded and the progress ticks are rolled back.
			if (digestMismatchCount > digestMismatchReportedCount) {
				String msg = com.ibm.cic.common.downloads.Messages.ResumeableDownload_retryCorruptRetrieval;
				history.addStatus(Statuses.INFO.get(1000, msg));
				digestMismatchReportedCount++;
				progress.notifyRestart();
			}
			
			// One-element out parameter that the helper fills with the bytes read.
			long[] bytesRetrieved = new long[1];
			dlFile = helper.retrieve(dr, progress, bytesRetrieved);
			
			// Kept from the attempt; the success, mismatch and not-found branches clear it.
			incompleteDownload = dlFile.getIncompleteDownload();
			totalBytesRetrieved += bytesRetrieved[0];
			
			ICicStatus statusGetFile = dlFile.getStatus();
			boolean notFound = helper.isNotFound(statusGetFile);

			// Success is OK, INFO or WARNING severity, provided the helper does not call the
			// status not found.
			if (!notFound && (statusGetFile.isOK() || statusGetFile.matches(IStatus.INFO | IStatus.WARNING))) {
				ICicStatus status = statusGetFile;
				
				try {
					// If completion throws, the error status replaces the file status but the
					// attempt is still done.
					dipm.completed(dr, new NullProgressMonitor());
					finalFile = dr.getTargetLocation().toFile();
					this.incompleteDownload = null;
				} catch (CoreException e) {
					status = StatusUtil.convertToCicStatus(e.getStatus());
				}
				
				// After earlier mismatches, a successful attempt adds a multistatus with code 1001
				// that wraps the file status.
				if (digestMismatchCount > 0) {
					String msg = com.ibm.cic.common.downloads.Messages.ResumeableDownload_retry_bad_digest_successful;
					CicMultiStatus ms = Statuses.ST.createMultiStatus(1001, msg);
					ms.add(statusGetFile);
					history.addStatus(ms);
				}
				
				return new Retrieved(dlFile, status, true, totalBytesRetrieved);
			} else if (helper.isValidationFailed(statusGetFile)) {
				this.incompleteDownload = null;
				/// record and try again
				File[] outBadFile = new File[1];
				// The manager may hand back the bad copy through outBadFile.
				IStatus statusWrongDigest = dipm.failedWrongDigest(dr, outBadFile);
				// The next attempt must work on a fresh validated download, not on the one that
				// failed validation.
				dr = dipm.getValidatedDownload(dr);
				CicMultiStatus msValidationFailed = helper.createValidationFailedMultiStatus();
				// Repeats of a status with the same code, plugin and message are merged instead of
				// added again.
				MultiStatusUtil.addReduceStatus(MultiStatusUtil.StatusEqualByCodePluginMessage, msValidationFailed, statusGetFile);
				msValidationFailed.merge(statusWrongDigest);
				digestMismatchCount++;
				if (outBadFile[0] != null) {
					dlFilesDigestMismatches.add(new DownloadedFile(dlFile.getStatus(), outBadFile[0], dlFile.getDownloadContentInfo()));
				}
				// done becomes true on the second mismatch, when the count reaches
				// digestMismatchRetries.
				return new Retrieved(dlFile, msValidationFailed, digestMismatchCount == digestMismatchRetries, totalBytesRetrieved);
			} else if (statusGetFile.matches(IStatus.CANCEL)) {
				// A canceled attempt marks the download as not done and stops the loop.
				dipm.failedNotDone(dr);
				return new Retrieved(dlFile, statusGetFile, true, totalBytesRetrieved);
			} else if (notFound) {
				// Not found is final; the manager records it and the partial state is dropped.
				dipm.failedNotFound(dr);
				this.incompleteDownload = null;
				return new Retrieved(dlFile, statusGetFile, true, totalBytesRetrieved);
			} else {
				//only other one is error
				assert statusGetFile.matches(IStatus.ERROR);
				// Any remaining status is an error; shouldRetry decides whether the loop
				// continues.
				boolean shouldRetry = shouldRetry(helper, statusGetFile);
				if (!shouldRetry) {
					File[] outBadFile = new File[1];
					// When no retry follows, the manager marks the download as failed and may
					// return the bad copy.
					dipm.failedRetryWillFail(dr, outBadFile, statusGetFile);
					if (outBadFile[0] != null) {
						dlFilesDigestMismatches.add(new DownloadedFile(dlFile.getStatus(), outBadFile[0], dlFile.getDownloadContentInfo()));
					}
				} 
				return new Retrieved(dlFile, statusGetFile, !shouldRetry, totalBytesRetrieved);
			}
		}

		public IRetrievalHelper getHelper() {
			return helper;
		}

		public boolean willVerify() {
			return true;
		}

		public IDownloadedFile getDownloadedFileResult(Retrieved retrieved) {
			IDownloadIncomplete effectiveIncompleteDownload = null;
			// The result is marked incomplete when bad copies were recorded or partial data from
			// the last attempt is still held.
			if (!dlFilesDigestMismatches.isEmpty() || incompleteDownload != null) {
				effectiveIncompleteDownload = new DownloadedIncompleteUsingDip(dr, dlFilesDigestMismatches);
			}
			IDownloadedFile dlFile = retrieved.getResult();
			// finalFile is null unless some attempt completed.
			return new DownloadedFile(retrieved.getTotalStatus(), 
					finalFile,
					dlFile.getDownloadContentInfo(),
					effectiveIncompleteDownload);
		}
		
	}
	

	/**
	 * Downloads without digest verification or resuming. The in-progress download is forgotten on
	 * every final outcome except a failed completion or an unretried error, which keep an
	 * incomplete record.
	 */
	public static class NonResumeableBytesRetriever implements IBytesRetriever {

		private final DownloadInProgressManager dipm = DownloadInProgressManager.INSTANCE;
		private final DownloadInProgressManager.NonValidatedDownload nrd;
		private final IRetrievalHelper helper;
		private File finalFile;
		private IDownloadIncomplete incompleteDownload;
		
		public NonResumeableBytesRetriever(IRetrievalHelper helper, DownloadInProgressManager.NonValidatedDownload nrd) {
			this.helper = helper;
			this.nrd = nrd;
		}
		
		public Object getSource() {
			return helper.getSource();
		}

		public void end() {
			dipm.forget(nrd);
			finalFile = null;
		}

		public Retrieved retrieve(RetrieveHistory history, ResumableDownloadProgress.IResumableDownloadProgress progress) {
			long[] bytesRetrieved = new long[1];
			IDownloadedFile dlFile = helper.retrieve(nrd, progress, bytesRetrieved);
			ICicStatus statusGetFile = dlFile.getStatus();
			// The same OK, INFO or WARNING test as the resumable retriever, though not found is
			// checked only after it.
			if (statusGetFile.isOK() || statusGetFile.matches(IStatus.INFO | IStatus.WARNING)) {
				try {
					dipm.completed(nrd, new NullProgressMonitor());
					finalFile = nrd.getTargetLocation().toFile();
					this.incompleteDownload = null;
					return new Retrieved(dlFile, statusGetFile, true, bytesRetrieved[0]);
				} catch (CoreException e) {
					// A failed completion ends the download but keeps an incomplete record with no
					// bad copies.
					this.incompleteDownload = new DownloadedIncompleteUsingDip(nrd, Collections.EMPTY_LIST);
					return new Retrieved(dlFile, StatusUtil.convertToCicStatus(e.getStatus()), true, bytesRetrieved[0]);
				}
			} else if (helper.isNotFound(statusGetFile)) {
				dipm.forget(nrd);
				// Built without a byte count, so the attempt reports no progress.
				return new Retrieved(dlFile, statusGetFile, true);
			} else if (statusGetFile.matches(IStatus.ERROR)) {
				// Set before the retry decision so the incomplete record exists whether or not
				// another attempt follows.
				this.incompleteDownload = new DownloadedIncompleteUsingDip(nrd, Collections.EMPTY_LIST);
				boolean shouldRetry = shouldRetry(helper, statusGetFile);
				boolean done = !shouldRetry;
				if (done) {
					dipm.forget(nrd);
					// A final error forgets the download and reports zero bytes.
					return new Retrieved(dlFile, statusGetFile, done);
				} else {
					return new Retrieved(dlFile, statusGetFile, done, bytesRetrieved[0]);
				}
			} else {
				// Any other severity, such as CANCEL, forgets the download and ends the loop.
				dipm.forget(nrd);
				return new Retrieved(dlFile, statusGetFile, true);
			}
		}

		public IRetrievalHelper getHelper() {
			return helper;
		}

		public boolean willVerify() {
			return false;
		}

		public IDownloadedFile getDownloadedFileResult(Retrieved retrieved) {
			IDownloadedFile dlFile = retrieved.getResult();
			// incompleteDownload is whatever the last assigning branch set; end has cleared
			// finalFile when the loop gave up.
			return new DownloadedFile(retrieved.getTotalStatus(), 
					finalFile,
					dlFile.getDownloadContentInfo(),
					this.incompleteDownload);
		}
		
	}

	/**
	 * Decides whether an error status is worth another attempt: a canceled authentication never
	 * is, a status with no nested exception always is, a nested Exception is judged by the
	 * helper's retry level and DownloadHandler with the current UI, and any other Throwable is
	 * not.
	 */
	private static boolean shouldRetry(IRetrievalHelper helper, IStatus status) {
		//A special status. We don't retry that
		if (StatusCodes.isAuthenticationCanceled(status))
			return false;
		// Looks for the throwable carried by the status or one of its children; null means there
		// is none.
		Throwable t = MultiStatusUtil.getStatusOnSubException(status);
		if (t == null) {
			return true;
		} else if (t instanceof Exception) {
			Exception e = (Exception) t;
			DownloadRetryLevel retryLevel = helper.retryLevel(e);
			IDownloadUI ui = DownloadUI.INSTANCE.getUI();
			return DownloadHandler.shouldRetry(ui, retryLevel);
		}

		return false;
	}

}
