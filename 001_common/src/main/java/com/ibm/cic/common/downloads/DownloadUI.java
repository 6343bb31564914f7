package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.downloads.DownloadContextThreadLocalInheritedAndGlobal;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class to let clients set and retrieve an IDownloadUI.
 */
public class DownloadUI {

	/**
	 * Runs once, when INSTANCE is created, so the global context starts with NullUI rather than
	 * with no entry.
	 */
	private DownloadUI() {
		// Set global default to nothing.
		setGlobalDownloadUI(null);
	}
	
	/**
	 * "null" implementation to set global default to.  Never retry.
	 */
	public static final IDownloadUI NullUI = new IDownloadUI() {
		
		public boolean autoRetryOnTimeoutOnly() {
			return false;
		}
		
		public String toString() {
			return "NullDownloadUI"; //$NON-NLS-1$
		}
	};

	/**
	 * A UI that cancels based on a cancel monitor such as a progress monitor.
	 */
	public static class CancelMonitorDownloadUI implements ICancelDownloadUI {
		
		private final IHasIsCanceled cancelMonitor;
		private boolean canceled;
		private final boolean autoRetryOnTimeoutOnly;
		private final boolean cancelMonitorHasUserAttention;
		
		public CancelMonitorDownloadUI(IHasIsCanceled cancelMonitor, boolean autoRetryOnTimeoutOnly,
					       boolean cancelMonitorHasUserAttention) {
			this.cancelMonitor = cancelMonitor;
			canceled = false;
			this.autoRetryOnTimeoutOnly = autoRetryOnTimeoutOnly;
			this.cancelMonitorHasUserAttention = cancelMonitorHasUserAttention;
		}
		
		public CancelMonitorDownloadUI(final IProgressMonitor monitor,
								boolean autoRetryOnTimeoutOnly, boolean cancelMonitorHasUserAttention) {
			this(new IHasIsCanceled() {
				public boolean isCanceled() {
					return monitor.isCanceled();
				}
			}, autoRetryOnTimeoutOnly, cancelMonitorHasUserAttention);
		}

		/**
		 * A local cancel() wins; otherwise the wrapped monitor is asked each time, so cancelling
		 * the monitor later is still seen.
		 */
		public synchronized boolean isCanceled() {
			if (canceled)
				return true;
			return cancelMonitor.isCanceled();
		}
		
		/**
		 * The purpose is for "others" to request cancellation.
		 */
		public synchronized void cancel() {
			canceled = true;
		}
		
		public boolean cancelMonitorHasUserAttention() {
			return cancelMonitorHasUserAttention;
		}
		
		public boolean autoRetryOnTimeoutOnly() {
			return autoRetryOnTimeoutOnly;
		}
	}
	
	/**
	 * Helper class to push and pop a UI turning it into a stack.  This pushes a
	 * cancel monitor UI for the given monitor as the global UI.
	 */
	public static class SetRestoreCancelMonitorDownloadUI {
		
		private final IRestorePrevious restoreUI;

		/**
		 * Defaults both flags to true: retry automatically on timeouts only, and the monitor has
		 * the user's attention.
		 */
		public SetRestoreCancelMonitorDownloadUI(IProgressMonitor monitor) {
			this(monitor, true, true);
		}
		
		public SetRestoreCancelMonitorDownloadUI(IProgressMonitor monitor, boolean autoRetryOnTimeoutOnly, 
							 boolean cancelMonitorHasUserAttention) {
			// Registered as a modal request (async false), so async requests queued meanwhile wait
			// until this one is restored.
			restoreUI = DownloadUI.INSTANCE.setRestoreUIRequest(
					new CancelMonitorDownloadUI(monitor, autoRetryOnTimeoutOnly, cancelMonitorHasUserAttention), 
					false);
		}
		
		public void restorePreviousDownloadUI() {
			restoreUI.restore();
		}		
	}

	/**
	 * Helper class to push/pop a UI onto a thread that is inherited by 
	 * children of the thread being pushed on.
	 */
	public static class SetRestoreThreadCancelMonitorDownloadUI {
		
		private final IRestorePrevious restoreUI;

		public SetRestoreThreadCancelMonitorDownloadUI(IProgressMonitor monitor) {
			this(monitor, true, true);
		}

		public SetRestoreThreadCancelMonitorDownloadUI(IProgressMonitor monitor, boolean autoRetryOnTimeoutOnly, 
							       boolean cancelMonitorHasUserAttention) {
			// Changes only the current thread's context, not the global UI, and takes no part in
			// the modal/async queueing.
			restoreUI = DownloadUI.INSTANCE.setThreadInheritedUI(
					new CancelMonitorDownloadUI(monitor, autoRetryOnTimeoutOnly, cancelMonitorHasUserAttention));
		}

		public void restorePreviousDownloadUI() {
			restoreUI.restore();
		}		
	}

	public static interface ICancelDownloadUI extends IDownloadUI, ICancelable {
		public boolean isCanceled();
		public void cancel();
		public boolean cancelMonitorHasUserAttention();
	}
	
	public static final DownloadUI INSTANCE = new DownloadUI();
	
	static class SetRestoreRecord {
		private final IDownloadUI activeUI;
		private IDownloadUI prevUI;
		
		public SetRestoreRecord(IDownloadUI activeUI, IDownloadUI prevUI) {
			this.activeUI = activeUI;
			this.prevUI = prevUI;
		}
		
		public IDownloadUI getActiveUI() {
			return activeUI;
		}
		
		public IDownloadUI getPrevUI() {
			return prevUI;
		}
		
		public void setPrevUI(IDownloadUI prevUI) {
			this.prevUI = prevUI;
		}
	} 

	/**
	 * Modal requests that have not yet been restored; while it is non-empty, async requests are
	 * deferred.
	 */
	private final ArrayList modalSetRestoreRequests = new ArrayList(2);
	private final ArrayList asyncSetRestoreRequests = new ArrayList(1);
	
	private static final String KEY_DOWNLOAD_UI = "KEY_DOWNLOAD_UI"; //$NON-NLS-1$
	
	/**
	 * Get highest priority UI.  Calculates and considers ThreadContext
	 * then GlobalContext.   
	 * A thread context can be changed by the caller.
	 * 
	 * @return the UI to use.
	 */
	public IDownloadUI getUI() {
		IDownloadUI ui = getDownloadUI(DownloadContextThreadLocalInheritedAndGlobal.CONTEXT);
		return ui;
	}
	
	/**
	 * Convenience method.  Supports and suspend/resume UI to block
	 * or return.
	 * 
	 * @param ui the ui to use
	 * @return true IFF the ui indicates a retry should occur, otherwise false.
	 */
	public static boolean waitUntilResumeOrRetry(IDownloadUI ui) {
		if (ui instanceof ISuspendResumeUI) {
			ISuspendResumeUI srUI = (ISuspendResumeUI)ui;
			return srUI.waitUntilResumeOrRetry();
		}
		return false;
	}
	
	/**
	 * Convenience method.  Supports suspend/resume UI to let it know
	 * that the downloads begin.
	 * 
	 * @param ui the ui to use
	 */
	public static void beginDownloads(IDownloadUI ui) {
		if (ui instanceof ISuspendResumeUI) {
			ISuspendResumeUI srUI = (ISuspendResumeUI)ui;
			srUI.begin();
		}
	}

	/**
	 * Convenience method.  Supports suspend/resume UI to let it know
	 * that the downloads are over.
	 * 
	 * @param ui the ui to use
	 */
	public static void endDownloads(IDownloadUI ui) {
		if (ui instanceof ISuspendResumeUI) {
			ISuspendResumeUI srUI = (ISuspendResumeUI)ui;
			srUI.end();
		}
	}

	/**
	 * Convenience method.  Supports cancel monitor.
	 * 
	 * @param ui the ui to use
	 * @return true IFF downloads should be canceled.
	 */
	public static boolean isCanceled(IDownloadUI ui) {
		if (ui instanceof IHasIsCanceled) {
			return ((IHasIsCanceled)ui).isCanceled();
		}
		return false;
	}

	public static void cancelDownloads(IDownloadUI ui) {
		if (ui instanceof ICancelable) {
			ICancelable cancelable = (ICancelable)ui;
			cancelable.cancel();
		}
	}

	/**
	 * Mutable indirection: the caller of a deferred async request gets this object at once, and
	 * the real restore target is filled in later.
	 */
	private static class PtrToIRestorePreviousUI implements IRestorePrevious {

		private IRestorePrevious ptr;
		private boolean restored;
		
		public PtrToIRestorePreviousUI(IRestorePrevious ptr) {
			this.ptr = ptr;
		}
		
		public void setPtr(IRestorePrevious ptr) {
			this.ptr = ptr;
		}

		public boolean isRestored() {
			return restored;
		}

		/**
		 * Calling restore before the pointer is filled in marks the request as restored, so it
		 * is never installed; the pointer is set only in onRestoredModalRequest.
		 */
		public void restore() {
			synchronized (DownloadUI.INSTANCE) {
				if (ptr == null) {
					restored = true;
					return;
				}
			}
			ptr.restore();
		}
	}
	
	private static class AsyncSetRestoreUIRequest {
		
		private final IDownloadUI ui;
		private final PtrToIRestorePreviousUI callback;
		
		public AsyncSetRestoreUIRequest(IDownloadUI ui) {
			this.ui = ui;
			this.callback = new PtrToIRestorePreviousUI(null);
		}
		
		public IDownloadUI getUI() {
			return ui;
		}

		public PtrToIRestorePreviousUI getCallback() {
			return callback;
		}
	}
	/**
	 * Set the global UI.
	 * 
	 * @param ui to set. Must not be <code>null</code>.
	 * @param async if true, the request is queued while modal requests are in place.
	 * @return an object to restore the previous value.
	 */
	public synchronized IRestorePrevious setRestoreUIRequest(IDownloadUI ui, boolean async) {
		// Read before the null check and any change, so the restore closures capture the UI that
		// was current on entry.
		IDownloadUI prevUI = getGlobalDownloadUI();
		
		assert ui != null;
		
		if (async) {
			// Queue the request until all modal requests have been restored.
			//
			if (!modalSetRestoreRequests.isEmpty()) {
				AsyncSetRestoreUIRequest asyncRequest = new AsyncSetRestoreUIRequest(ui);
				asyncSetRestoreRequests.add(asyncRequest);
				
				// the callback receives its restore target once the last
				// modal request is restored
				//
				return asyncRequest.getCallback();
			}
			
			// no modal set requests in place.  Set the UI and throw back
			// a restore callback object.
			//
			setGlobalDownloadUI(ui);
			// The async restore sets prevUI back unconditionally and does not consult the modal
			// list.
			return new IRestorePrevious() {
				public void restore() {
					setGlobalDownloadUI(prevUI);
				}				
			};
		}

		// The record keeps prevUI; restoring a request that is not on top hands its prevUI to the
		// request above it, so requests may be restored out of order.
		SetRestoreRecord srr = new SetRestoreRecord(ui, prevUI);
		modalSetRestoreRequests.add(srr);
		setGlobalDownloadUI(ui);
		return new IRestorePrevious() {
			public void restore() {
				synchronized (DownloadUI.this) {
					int i = modalSetRestoreRequests.indexOf(srr);
					if (i == modalSetRestoreRequests.size() - 1) {
						setGlobalDownloadUI(srr.getPrevUI());
					} else if (i >= 0) {
						((SetRestoreRecord) modalSetRestoreRequests.get(i + 1)).setPrevUI(srr.getPrevUI());
					}
					// Removed after the global UI is reset; onRestoredModalRequest then drains the
					// async queue only once no modal request remains.
					modalSetRestoreRequests.remove(srr);
					onRestoredModalRequest();
				}
			}
		};
	}
	
	public IRestorePrevious setThreadInheritedUI(IDownloadUI ui) {
		// Null is stored as NullUI; the restore put may still store null if the thread had no UI
		// before.
		final IDownloadUI newUI = (ui != null ? ui : NullUI);
		final IDownloadUI prevUI = (IDownloadUI)
			DownloadContextThreadLocalInheritedAndGlobal
			.getThreadContext()
			.put(KEY_DOWNLOAD_UI, newUI);
		final IRestorePrevious prevCallback = new IRestorePrevious() {
			public void restore() {
				DownloadContextThreadLocalInheritedAndGlobal
				.getThreadContext()
				.put(KEY_DOWNLOAD_UI, prevUI);
			};
		};
		return prevCallback;
	}
	
	private synchronized void onRestoredModalRequest() {
		// Only the last restored modal request flushes the queue; with several queued async
		// requests each is set in turn, so the final one ends up global.
		if (modalSetRestoreRequests.isEmpty()) {
			IDownloadUI prevUI = getGlobalDownloadUI();
			// All flushed async requests share this callback, which returns to the UI that was
			// global when the last modal request was restored.
			final IRestorePrevious prevCallback = new IRestorePrevious() {
				public void restore() {
					setGlobalDownloadUI(prevUI);
				};
			};
			for (Iterator iterator = asyncSetRestoreRequests.iterator(); iterator
					.hasNext();) {
				AsyncSetRestoreUIRequest asyncSR = (AsyncSetRestoreUIRequest) iterator.next();
				if (asyncSR.getCallback().isRestored())
					continue;
				setGlobalDownloadUI(asyncSR.getUI());
				asyncSR.getCallback().setPtr(prevCallback);
			}
			asyncSetRestoreRequests.clear();
		}
	}
	
	private IDownloadUI getGlobalDownloadUI() {
		DownloadContext globalContext = DownloadContextThreadLocalInheritedAndGlobal.getGlobalContext();
		// Locks the global context itself, the same lock setGlobalDownloadUI uses for its put.
		synchronized (globalContext) {
			return getDownloadUI(globalContext);
		}
	}

	/**
	 * Get a non inherited UI for the given thread.
	 * 
	 * @return the UI to use.  <code>null</code> is possible.
	 */
	public static IDownloadUI getThreadDownloadUI() {
		return getDownloadUI(DownloadContextThreadLocalInheritedAndGlobal.getThreadContext());
	}

	public static IDownloadUI getDownloadUI(IDownloadContext ctxt) {
		return (IDownloadUI)ctxt.get(KEY_DOWNLOAD_UI);
	}
	
	private void setGlobalDownloadUI(IDownloadUI ui) {
		final DownloadContext globalContext = DownloadContextThreadLocalInheritedAndGlobal.getGlobalContext();
		IDownloadUI prevUI;
		synchronized (globalContext) {
			// Null becomes NullUI, so the global slot never holds null after this call.
			IDownloadUI newUI = (ui != null ? ui : NullUI);
			prevUI = (IDownloadUI)globalContext.put(KEY_DOWNLOAD_UI, newUI);
		}
			
		// The put and this re-read are not done under one lock, so another thread may have changed
		// the UI in between.
		if (prevUI != getGlobalDownloadUI()) {
			if (ui != null) {
			}
		}
	}
	
}
