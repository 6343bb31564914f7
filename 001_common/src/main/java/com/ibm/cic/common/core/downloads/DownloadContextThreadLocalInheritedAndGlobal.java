/*
 * Holds download settings in two layers: a process-wide global context and a per-thread context
 * that child threads inherit. CONTEXT reads the thread layer first and falls back to the global
 * one. Cancel monitor lookups go through that combined view, so a thread-level monitor hides a
 * global one. The setupDownloadHandlerCancel methods install a cancel monitor in the calling
 * thread's context unless a UI cancel monitor is already visible. They return a handle whose
 * restore() undoes that install, so callers are expected to call restore when their download work
 * ends.
 */
package com.ibm.cic.common.core.downloads;

import com.ibm.cic.common.core.internal.downloads.NullHasIsCanceledMonitor;
import com.ibm.cic.common.downloads.DownloadContext;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.IRestorePrevious;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.handlerImpl.DownloadCancelMonitorUtil;

import org.eclipse.core.runtime.IProgressMonitor;

public class DownloadContextThreadLocalInheritedAndGlobal {
	private static final DownloadContext globalContext = new DownloadContext(); 
	/**
	 * InheritableThreadLocal's default childValue hands a new thread the parent's value, so a
	 * child started after the parent touched its context shares that same DownloadContext object;
	 * otherwise each thread gets a fresh one on its first get.
	 */
	private static InheritableThreadLocal threadContext = new InheritableThreadLocal(){
		protected Object initialValue() {
			return new DownloadContext();
		}
	};

	
	private static final class ThreadThenGlobalDownloadContext implements IDownloadContext {
		public Object get(Object key) {
			// check thread-specific context
			DownloadContext dc = (DownloadContext)threadContext.get();
			Object value  = dc.get(key);
			// A null value in the thread context counts as absent, so a thread cannot hide a
			// global entry by storing null.
			if(value!=null)
				return value;
			
			// default to global download context
			return globalContext.get(key);
		}

		/**
		 * The combined view is read-only; writes must go to getThreadContext() or
		 * getGlobalContext() directly.
		 */
		public boolean containsKey(Object key){
			throw new UnsupportedOperationException();	
		}
		
		public Object put(Object key, Object value){
			throw new UnsupportedOperationException();
		}
		
		public void remove(Object key){
			throw new UnsupportedOperationException();
		}
	}	
	
	
	public final static IDownloadContext CONTEXT = new ThreadThenGlobalDownloadContext();
    
	public static DownloadContext getThreadContext() {
		return (DownloadContext)threadContext.get();
    }

	public static DownloadContext getGlobalContext() {
		return globalContext;
    }

	/**
	 * Get the cancel monitor from this thread or then from the global context
	 */
	public static IHasIsCanceled getDownloadCancelMonitor() {
		IDownloadContext ctxt = CONTEXT;
		return DownloadCancelMonitorUtil.getDownloadCancelMonitor(ctxt);
	}

	/**
	 * Get a cancel monitor that is never null
	 */	
	public static IHasIsCanceled getDownloadCancelMonitorNotNull() {
		IHasIsCanceled cancelMonitor = getDownloadCancelMonitor();
		// Falls back to a shared null-object so that isDownloadCanceled can call isCanceled
		// without a null check.
		if (cancelMonitor == null) {
			cancelMonitor = NullHasIsCanceledMonitor.INSTANCE;
		}
		return cancelMonitor; 
	}
	
	public static boolean isDownloadCanceled() {
		IHasIsCanceled cancelMonitor = getDownloadCancelMonitorNotNull();
		return cancelMonitor.isCanceled();
	}
	
	static public class CancelMonitorRestorePrevious implements IRestorePrevious {
		private final IRestorePrevious restorePrevious;
		private final IHasIsCanceled cancelMonitor;
		
		/**
		 * Not public, use the {@link DownloadContextThreadLocalInheritedAndGlobal} method
		 */
		CancelMonitorRestorePrevious(IRestorePrevious restorePrevious, IHasIsCanceled cancelMonitor) {
			super();
			this.restorePrevious = restorePrevious;
			this.cancelMonitor = cancelMonitor;
		}

		public IHasIsCanceled getCancelMonitor() {
			return cancelMonitor;
		}

		public void restore() {
			// Null when a UI cancel monitor was already present; then nothing was installed and
			// restore does nothing.
			if (restorePrevious != null) {
				restorePrevious.restore();
			}
		}		
	}
	
	/**
	 * Setup the cancel monitor but only if the UI cancel monitor isn't set.
	 *
	 */
	public static CancelMonitorRestorePrevious setupDownloadHandlerCancel(final IProgressMonitor monitor) {
		IHasIsCanceled uiCancelMonitor = DownloadCancelMonitorUtil.getDownloadUICancelMonitor(CONTEXT);
		IRestorePrevious restorePrevious = null;
		// A visible UI cancel monitor takes precedence: the given monitor is ignored, nothing is
		// installed, and the UI monitor is returned.
		if (uiCancelMonitor == null) {
			IHasIsCanceled cancelMonitor = makeCancelMonitor(monitor);
			restorePrevious = DownloadCancelMonitorUtil.setContextCancelMonitor(getThreadContext(), cancelMonitor);			
			return new CancelMonitorRestorePrevious(restorePrevious, cancelMonitor);
		}
		else {
			return new CancelMonitorRestorePrevious(null, uiCancelMonitor);
		}
	}
	
	public static CancelMonitorRestorePrevious setupDownloadHandlerCancel(final ITransferMonitor transferMonitor) {
		{
			// Checked only when the JVM runs with assertions enabled.
			assert transferMonitor != null;
		}
		IHasIsCanceled uiCancelMonitor = DownloadCancelMonitorUtil.getDownloadUICancelMonitor(CONTEXT);
		IRestorePrevious restorePrevious = null;
		if (uiCancelMonitor == null) {
			restorePrevious = DownloadCancelMonitorUtil.setContextCancelMonitor(getThreadContext(), transferMonitor);			
			return new CancelMonitorRestorePrevious(restorePrevious, transferMonitor);
		}
		else {
			return new CancelMonitorRestorePrevious(null, uiCancelMonitor);
		}
	}
	
	private static IHasIsCanceled makeCancelMonitor(final IProgressMonitor monitor) {
		IHasIsCanceled cancelMonitor = new IHasIsCanceled() {

			public boolean isCanceled() {
				// A null progress monitor yields a cancel monitor that never reports cancellation.
				boolean b = (monitor != null) ? monitor.isCanceled() : false;
				if (b) {
					easyBreakPointWhenCanceled();
				}
				return b;
			}
			
		};
		return cancelMonitor;
	}
	
	/**
	 * Easy breakpoint when canceled 
	 */
	private static void easyBreakPointWhenCanceled() {
	}
	

}
