/*
 * Broadcasts resumable-download progress events to any number of registered
 * IResumableDownloadProgress listeners. Reporters send events to FIRE, whose methods take a
 * snapshot of the listener array and call the same method on each listener in turn. Anything a
 * listener throws is logged and does not stop the others. The listener list is the only shared
 * state and is guarded by the singleton's lock; callbacks run outside that lock.
 * AbstractProgressListener gives empty defaults, so a listener need only override the events it
 * handles.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.downloads.ResumableDownloadProgress.IResumableDownloadProgress;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;

/**
 * Allows any listener to handle ResumableProgress events.
 * In general listeners do not keep track of greater or lesser events as there
 * could be multiple listeners at once. Listeners can simply push the latest
 * value somewhere or throttle it appropriately.
 * <p>Listeners usage pattern example:</p>
 * <pre>
 * BEGIN {
 *   ResumableProgressEvents.INSTANCE.addListener(listener);
 * }
 * FINALLY {
 *   ResumableProgressEvents.INSTANCE.removeListener(listener);
 * }
 * </pre>
 *
 */
public class ResumableProgressEvents {
	/**
	 * Holds listeners in the order they were added, with no duplicates; it is read and written
	 * only under this object's lock.
	 */
	private final ArrayList listeners;
	private static final Logger log = Logger.getLogger(ResumableProgressEvents.class, ComIbmCicCommonCorePlugin.getDefault());
	
	public static final ResumableProgressEvents INSTANCE = new ResumableProgressEvents();

	private ResumableProgressEvents() {
		/*
		 * Keep this reasonably small. 
		 * IProgressMonitors maybe be registered and therefore remain in memory.
		 */
		this.listeners = new ArrayList(10);
	}

	public synchronized void addListener(IResumableDownloadProgress listener) {
		// Adding a listener that is already present does nothing, so one listener is never
		// notified twice for the same event.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}

	public synchronized void removeListener(IResumableDownloadProgress listener) {
		listeners.remove(listener);
	}

	private synchronized IResumableDownloadProgress[] getListeners() {
		// Returns a copy, so fire methods loop without the lock, and a listener may add or remove
		// listeners from inside a callback; such a change takes effect from the next event.
		return (IResumableDownloadProgress[]) listeners.toArray(new IResumableDownloadProgress[listeners.size()]);
	}
	
	/**
	 * Default implementation of the listener: empty methods.
	 * Implementing this prevents from having add empty methods if new method added to interface.
	 */
	public static abstract class AbstractProgressListener implements IResumableDownloadProgress {
		/** {@inheritDoc}. Default implementation: do nothing */
		public void endResumeableDownload() {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void startResumeableDownload(long totalSize, long sizeToDownload, boolean willVerify) {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void beginTransfer(long sizeToTransfer) {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void endTransfer() {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void updateTransfer(int percent, long bytesSent, long totalSize, 
				long bytesPerSecond, long bytesPerLastSecond) {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void beginVerification() {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void endVerification() {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void updateVerificationProgress(int percentDone) {}
		/** {@inheritDoc}. Default implementation: do nothing */
		public void notifyRestart() {}
		/** {@inheritDoc}. Default implementation: always false */
		public boolean isCanceled() {return false;}
	}
	
	/**
	 * Forwards IResumableDownloadProgress events to all registered listeners,
	 * logging anything a listener throws.
	 */
	private class FireEvents implements IResumableDownloadProgress {
		/** @see IResumableDownloadProgress#endResumeableDownload() */
		public void endResumeableDownload() {
			log.debug("enter endResumeableDownload()"); //$NON-NLS-1$
			// The listener snapshot is taken once per event, so a listener removed while this loop
			// runs still gets this event.
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.endResumeableDownload();
				} catch (Throwable t) {
					// Catching Throwable, Errors included, lets the remaining listeners still
					// receive the event after one fails.
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#startResumeableDownload(long,long,boolean) */
		public void startResumeableDownload(long totalSize, long sizeToDownload, boolean willVerify) {
			// The isDebugLoggable check skips boxing the arguments when debug output is off; the
			// unguarded debug calls in the other methods box them anyway.
			if (log.isDebugLoggable())
				log.debug("enter startResumeableDownload({0}, {1}, {2})", totalSize, sizeToDownload, willVerify); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.startResumeableDownload(totalSize, sizeToDownload, willVerify);
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#beginTransfer(long) */
		public void beginTransfer(long sizeToTransfer) {
			log.debug("enter beginTransfer({0})", sizeToTransfer); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.beginTransfer(sizeToTransfer);
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#endTransfer() */
		public void endTransfer() {
			log.debug("enter endTransfer()"); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.endTransfer();
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#updateTransfer(int,long,long,long,long) */
		public void updateTransfer(int percent, long bytesSent, long totalSize, 
				long bytesPerSecond, long bytesPerLastSecond) {
			if (log.isDebugLoggable()) log.debug("enter updateTransfer({0}, {1}, {2}, {3}, {4})", percent, bytesSent, totalSize, bytesPerSecond, bytesPerLastSecond); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.updateTransfer(percent, bytesSent, totalSize, bytesPerSecond, bytesPerLastSecond);
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** unused, false */
		public boolean isCanceled() {
			// The broadcaster never reports cancellation, so code that polls FIRE for a cancel
			// always sees false and must ask its own monitor.
			return false;
		}

		/** @see IResumableDownloadProgress#notifyRestart() */
		public void notifyRestart() {
			log.debug("enter notifyRestart()"); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.notifyRestart();
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#beginVerification() */
		public void beginVerification() {
			log.debug("enter beginVerification()"); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.beginVerification();
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#endVerification() */
		public void endVerification() {
			log.debug("enter endVerification()"); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.endVerification();
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}

		/** @see IResumableDownloadProgress#updateVerificationProgress(int) */
		public void updateVerificationProgress(int percentDone) {
			log.debug("enter updateVerificationProgress({0})", percentDone); //$NON-NLS-1$
			final IResumableDownloadProgress[] listeners_ = getListeners();
			for (IResumableDownloadProgress listener : listeners_) {
				try {
					listener.updateVerificationProgress(percentDone);
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}
	}
	/**
	 * INSTANCE is created before this static field is set, and its MY_FIRE field is filled in
	 * during that construction, so FIRE never reads null.
	 */
	public static final IResumableDownloadProgress FIRE = ResumableProgressEvents.INSTANCE.MY_FIRE; 
	/**
	 * An inner instance, so its calls to getListeners use the list of the ResumableProgressEvents
	 * that created it, which is INSTANCE.
	 */
	private final FireEvents MY_FIRE = new FireEvents();
}
