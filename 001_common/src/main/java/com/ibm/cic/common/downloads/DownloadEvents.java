/*
 * Fans download events out to listeners at two levels: a global set held by INSTANCE, and a
 * per-context set stored in the download context under a private key. Listeners register on either
 * set through addListener and removeListener. A handler calls fire with its context and gets back
 * a listener that forwards each event to both sets. fire copies the listeners when it is called,
 * so a listener added or removed later does not change what that returned listener reaches. Each
 * listener list is guarded by its own instance's monitor, and creating a context's instance is
 * guarded by the context's monitor.
 */
package com.ibm.cic.common.downloads;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the activity of download handlers on to {@link IDownloadListener}s. {@link #INSTANCE}
 * hears every download; the events of a download context (see
 * {@link #getDownloadEvents(DownloadContext)}) hear the downloads made in that context. A handler
 * fires an event through {@link #fire(IDownloadContext)}, which reaches both.
 */
public class DownloadEvents {

	private static final String KEY_DOWNLOAD_EVENTS = "KEY_DOWNLOAD_EVENTS"; //$NON-NLS-1$

	/**
	 * The events of all downloads.
	 */
	public static final DownloadEvents INSTANCE = new DownloadEvents();

	/**
	 * Guarded by this instance's monitor and read only through getListeners, which returns a copy.
	 */
	private final List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();

	/**
	 * Package-private, so code outside the package gets instances only through INSTANCE or
	 * getDownloadEvents.
	 */
	DownloadEvents() {
	}

	/**
	 * @param ctxt
	 * @return the events of the downloads made in the context, created on first use
	 */
	public static DownloadEvents getDownloadEvents(DownloadContext ctxt) {
		// Locking the context makes the get-then-put atomic among callers of this method, so two
		// threads asking at once share one instance instead of each storing its own.
		synchronized (ctxt) {
			DownloadEvents events = (DownloadEvents) ctxt.get(KEY_DOWNLOAD_EVENTS);
			if (events == null) {
				events = new DownloadEvents();
				ctxt.put(KEY_DOWNLOAD_EVENTS, events);
			}
			return events;
		}
	}

	/**
	 * @param ctxt the context of a download, may be null
	 * @return a listener that passes each event to the listeners of {@link #INSTANCE} and of the
	 *         events of the context
	 */
	public static IDownloadListener fire(IDownloadContext ctxt) {
		// Global listeners are added first, so each event reaches them before the context's
		// listeners.
		final List<IDownloadListener> all = new ArrayList<IDownloadListener>();
		all.addAll(INSTANCE.getListeners());
		// fire only reads the key and never creates an instance, so a context on which
		// getDownloadEvents was never called adds no listeners; a null context gives the global
		// listeners alone.
		Object events = ctxt == null ? null : ctxt.get(KEY_DOWNLOAD_EVENTS);
		if (events instanceof DownloadEvents) {
			all.addAll(((DownloadEvents) events).getListeners());
		}
		return new IDownloadListener() {
			public void enter(DownloadHandlerRequest request) {
				for (IDownloadListener l : all)
					l.enter(request);
			}

			public void exit(DownloadHandlerRequest request, Object result) {
				for (IDownloadListener l : all)
					l.exit(request, result);
			}

			public void receivedUnauthorizedResponse(Access access) {
				for (IDownloadListener l : all)
					l.receivedUnauthorizedResponse(access);
			}

			public void beforeSendRequest(Access access) {
				for (IDownloadListener l : all)
					l.beforeSendRequest(access);
			}

			public void sendRequestCanceled(Access access) {
				for (IDownloadListener l : all)
					l.sendRequestCanceled(access);
			}

			public void sendRequestException(Access access, Exception exception) {
				for (IDownloadListener l : all)
					l.sendRequestException(access, exception);
			}

			public void receivedResponse(Access access, Object response) {
				for (IDownloadListener l : all)
					l.receivedResponse(access, response);
			}

			public void openReadingStream(Access access) {
				for (IDownloadListener l : all)
					l.openReadingStream(access);
			}

			public void closeReadingStream(Access access) {
				for (IDownloadListener l : all)
					l.closeReadingStream(access);
			}

			public void startReadingStream(Access access) {
				for (IDownloadListener l : all)
					l.startReadingStream(access);
			}

			public void endReadingStream(Access access) {
				for (IDownloadListener l : all)
					l.endReadingStream(access);
			}
		};
	}

	public synchronized void addListener(IDownloadListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(IDownloadListener listener) {
		listeners.remove(listener);
	}

	private synchronized List<IDownloadListener> getListeners() {
		// The loops in fire iterate over this copy without holding the lock, so concurrent add or
		// remove calls cannot disturb them.
		return new ArrayList<IDownloadListener>(listeners);
	}
}
