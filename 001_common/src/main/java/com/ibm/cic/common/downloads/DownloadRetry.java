/*
 * Drives repeated attempts of an IRetriableCall. retry reads the auto-retry count once and runs
 * the call. It then checks the call's state to choose between an immediate retry, a growing pause,
 * or handing control to a suspend/resume UI. The call keeps all download state and reports it
 * through isDone, isCanceled, hasValidationFailed and lastCallMadeProgress. The loop itself only
 * counts failures in a row.
 */
package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;

/**
 * The retry loop of downloads. A call is repeated until it is done or canceled:
 * <ul>
 * <li>at once, when its content failed validation (the call itself limits how often) or when it
 * made progress before failing (it resumes where it stopped);</li>
 * <li>after a pause, for as many failures without progress in a row as the preference
 * <code>DownloadAutoRetryCount</code> allows;</li>
 * <li>then only if the download UI is a {@link ISuspendResumeUI} that enters its interrupted state
 * and the user resumes or retries.</li>
 * </ul>
 */
public class DownloadRetry {

	/**
	 * Milliseconds to wait before an automatic retry, times the number of failures in a row.
	 */
	private static final long RETRY_DELAY_MS = 1000;

	/**
	 * Milliseconds after which an interrupted download is retried unless the user acts.
	 */
	private static final long INTERRUPTED_RETRY_DELAY_MS = 30000;

	/**
	 * Records what happens during the retries.
	 */
	public interface IRetryHistory {
		public void addStatus(IStatus status);
	}

	/**
	 * A call that can be repeated.
	 */
	public interface IRetriableCall {

		/**
		 * Makes one attempt.
		 * 
		 * @param history
		 */
		public void call(IRetryHistory history);

		public IStatus getLastRetrievalStatus();

		public boolean hasValidationFailedInTotalStatus();

		public Object getSource();

		public boolean isCanceled();

		/**
		 * @return true if no further attempt is to be made
		 */
		public boolean isDone();

		/**
		 * @return whether the last attempt moved the download forward
		 */
		public Boolean lastCallMadeProgress();

		/**
		 * @return whether the content of the last attempt failed validation
		 */
		public boolean hasValidationFailed();

		public IDownloadedFile getDownloadedFileResult();

		/**
		 * Called before the UI is asked to enter its interrupted state.
		 */
		public void onBeforeTryInterrupt();
	}

	private DownloadRetry() {
	}

	/**
	 * Makes the first attempt and repeats it as described in the class comment.
	 * 
	 * @param history
	 * @param call
	 */
	public static void retry(IRetryHistory history, IRetriableCall call) {
		// Read once per call to retry, so a preference change takes effect only for later calls.
		int autoRetries = PreferencesHolder.INSTANCE.getDownloadAutoRetryCount();
		int failuresWithoutProgress = 0;
		while (true) {
			call.call(history);
			// Done and canceled are checked before any other flag, so a finished call returns even
			// if it also reports a validation failure.
			if (call.isDone() || call.isCanceled()) {
				return;
			}
			if (call.hasValidationFailed()) {
				// Leaves failuresWithoutProgress untouched, so validation failures neither use up
				// nor reset the automatic-retry allowance.
				continue;
			}
			// Boolean.TRUE.equals treats null like false, so a call that cannot say whether it
			// made progress counts as a failure without progress.
			if (Boolean.TRUE.equals(call.lastCallMadeProgress())) {
				failuresWithoutProgress = 0;
				continue;
			}
			failuresWithoutProgress++;
			if (failuresWithoutProgress <= autoRetries) {
				// The delay grows linearly. With a count of 3, the pauses are 1 s, 2 s and 3 s,
				// and the fourth failure in a row goes to the UI.
				if (!pause(call, RETRY_DELAY_MS * failuresWithoutProgress)) {
					return;
				}
				continue;
			}
			IDownloadUI ui = DownloadUI.INSTANCE.getUI();
			if (!(ui instanceof ISuspendResumeUI)) {
				return;
			}
			call.onBeforeTryInterrupt();
			if (!((ISuspendResumeUI) ui).requestInterruptedState(INTERRUPTED_RETRY_DELAY_MS)) {
				return;
			}
			if (!DownloadUI.waitUntilResumeOrRetry(ui)) {
				return;
			}
			// After the user resumes or retries, the counter starts again from zero, so the full
			// automatic allowance applies once more.
			failuresWithoutProgress = 0;
		}
	}

	/**
	 * @return false if the call was canceled or the thread interrupted during the pause
	 */
	private static boolean pause(IRetriableCall call, long ms) {
		// Sleeps in slices of at most 100 ms, so a cancellation is noticed within about that time;
		// Math.max(1, …) keeps each sleep positive as the deadline nears.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (call.isCanceled()) {
				return false;
			}
			try {
				Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up still see the interruption.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return !call.isCanceled();
	}
}
