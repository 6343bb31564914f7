/*
 * Keeps one cancel monitor per thread in a ThreadLocal behind a single shared instance, so handler
 * code can ask INSTANCE.isCanceled without being passed a monitor. The helper class sets a monitor
 * and remembers the one it replaced, so a nested caller can put the outer monitor back with
 * restore.
 */
package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.IHasIsCanceled;

/**
 *  This class/helper allows sort of a per-thread cancel hook for handlers.
 */
public class DownloadCancelMonitorPerThread implements IHasIsCanceled {

	private DownloadCancelMonitorPerThread() {
	}

	public static final DownloadCancelMonitorPerThread INSTANCE = new DownloadCancelMonitorPerThread();

	public static class DownloadCancelMonitorPerThreadSetRestoreHelper {
		private final IHasIsCanceled previousMonitor;

		/**
		 * restore must run on the thread that built the helper, because the saved and the set
		 * monitor both live in that thread's slot.
		 */
		public DownloadCancelMonitorPerThreadSetRestoreHelper(IHasIsCanceled cancelMonitor) {
			this.previousMonitor = INSTANCE.getCancelMonitor();
			INSTANCE.setCanceledMonitor(cancelMonitor);
		}

		public void restore() {
			INSTANCE.setCanceledMonitor(previousMonitor);
		}
	}

	private static ThreadLocal perThreadCanceledMonitor = new ThreadLocal();

	public boolean isCanceled() {
		IHasIsCanceled cancelMonitor = getCancelMonitor();
		// A thread with no monitor set counts as never canceled.
		if (cancelMonitor == null) {
			return false;
		}
		return cancelMonitor.isCanceled();
	}

	
	public IHasIsCanceled getCancelMonitor() {
		return (IHasIsCanceled) perThreadCanceledMonitor.get();
	}

	/**
	 * Delegates on each call, so it answers for whichever thread calls it, not the thread that
	 * fetched it.
	 */
	private final IHasIsCanceled threadCancelMonitor = new IHasIsCanceled() {
		public boolean isCanceled() {
			return DownloadCancelMonitorPerThread.this.isCanceled();
		}
	}; 
	public IHasIsCanceled getThreadCancelMonitor() {
		return this.threadCancelMonitor;
	}

	public void setCanceledMonitor(IHasIsCanceled cancelMonitor) {
		perThreadCanceledMonitor.set(cancelMonitor);
	}


}
