package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.IHasIsCanceled;

/**
 * Associate ("Install") an {@link IHasIsCanceled} with the current thread.  When {@link #isCanceled()} gets called for the thread then its associated IHasIsCanceled 
 * gets called and its result returned.
 * <p>
 * Classes that use this can keep the previous value during installation and "uninstall" by restoring it,
 * see {@link DownloadCancelMonitorPerThreadSetRestoreHelper}.
 */
public class DownloadCancelMonitorPerThread implements IHasIsCanceled {
	
	/**
	 * Singleton: all state lives in the ThreadLocal, so one instance serves every thread.
	 */
	private DownloadCancelMonitorPerThread() { }
	
	public static final DownloadCancelMonitorPerThread INSTANCE = new DownloadCancelMonitorPerThread();
	
	public static class DownloadCancelMonitorPerThreadSetRestoreHelper {
		private IHasIsCanceled previousMonitor;

		/**
		 * Records the current thread's monitor before replacing it. Call restore() on the same
		 * thread, usually in a finally block, or the replacement stays installed.
		 */
		public DownloadCancelMonitorPerThreadSetRestoreHelper(IHasIsCanceled cancelMonitor) {
			previousMonitor = INSTANCE.getCancelMonitor();
			INSTANCE.setCanceledMonitor(cancelMonitor);
		}
		public void restore() {
			INSTANCE.setCanceledMonitor(previousMonitor);
		}
	}
	
	/* the cancel monitor installed for each thread */
	private static ThreadLocal perThreadCanceledMonitor = new ThreadLocal();

	public boolean isCanceled() {
		IHasIsCanceled cancelMonitor = getCancelMonitor();
		// A thread with no installed monitor is never canceled.
		if (cancelMonitor == null) {
			return false;
		}
		return cancelMonitor.isCanceled();
	}
	
	public IHasIsCanceled getCancelMonitor() {
		return (IHasIsCanceled)perThreadCanceledMonitor.get();
	}
	
	/**
	 * Delegates at call time, so each calling thread sees its own installed monitor, not the one
	 * present when this object was handed out.
	 */
	private final IHasIsCanceled threadCancelMonitor = new IHasIsCanceled() {
		public boolean isCanceled() {
			return DownloadCancelMonitorPerThread.this.isCanceled();
		}
	};
	
	public IHasIsCanceled getThreadCancelMonitor() {
		return threadCancelMonitor;
	}
	
	public void setCanceledMonitor(IHasIsCanceled cancelMonitor) {
		perThreadCanceledMonitor.set(cancelMonitor);
	}
	
}
