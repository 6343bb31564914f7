/*
 * Finds the cancel monitor for a download context. The context's download UI is used when it
 * implements IHasIsCanceled; otherwise the monitor stored in the context under a fixed key is
 * used. setContextCancelMonitor stores a new monitor and returns a callback that puts the old one
 * back.
 */
package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.DownloadUI;
import com.ibm.cic.common.downloads.IDownloadContext;
import com.ibm.cic.common.downloads.IDownloadUI;
import com.ibm.cic.common.downloads.IHasIsCanceled;
import com.ibm.cic.common.downloads.IRestorePrevious;

public class DownloadCancelMonitorUtil {
	private static final String KEY_DOWNLOAD_CANCEL_MONITOR = "KEY_DOWNLOAD_CANCEL_MONITOR";

	public static IHasIsCanceled getDownloadCancelMonitor(IDownloadContext ctxt) {
		IHasIsCanceled cancelMonitor;

		cancelMonitor = getDownloadUICancelMonitor(ctxt);
		if (cancelMonitor != null)
			return cancelMonitor;

		// Still null when ctxt is null or holds no monitor under the key.
		cancelMonitor = getContextCancelMonitor(ctxt);
		return cancelMonitor;
	}

	public static IHasIsCanceled getDownloadUICancelMonitor(IDownloadContext ctxt) {
		if (ctxt == null)
			return null;
		IDownloadUI ui = DownloadUI.getDownloadUI(ctxt);
		if (ui instanceof IHasIsCanceled) {
			return (IHasIsCanceled) ui;
		}
		return null;
	}

	private static IHasIsCanceled getContextCancelMonitor(IDownloadContext ctxt) {
		if (ctxt == null)
			return null;
		return (IHasIsCanceled) ctxt.get(KEY_DOWNLOAD_CANCEL_MONITOR);
	}

	/**
	 * The old value is read before the new one is put and is captured by the callback, so restore
	 * puts it back, null included; ctxt must not be null, because put is called on it.
	 */
	public static IRestorePrevious setContextCancelMonitor(final IDownloadContext ctxt, IHasIsCanceled cancelMonitor) {
		final IHasIsCanceled prev;

		prev = getContextCancelMonitor(ctxt);
		IRestorePrevious prevCallback = new IRestorePrevious() {
			public void restore() {
				privateSetContextCancelMonitor(ctxt, prev);
			}
		};

		privateSetContextCancelMonitor(ctxt, cancelMonitor);
		return prevCallback;
	}

	private static void privateSetContextCancelMonitor(IDownloadContext ctxt, IHasIsCanceled cancelMonitor) {
		ctxt.put(KEY_DOWNLOAD_CANCEL_MONITOR, cancelMonitor);
	}
}
